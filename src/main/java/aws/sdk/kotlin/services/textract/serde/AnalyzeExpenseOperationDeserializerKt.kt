/*
 * Handles both outcomes of an AnalyzeExpense call. On failure, throwAnalyzeExpenseError reads the
 * body once and parses the error code from the headers and payload. It then hands off to the
 * deserializer for that code, or falls back to a generic TextractException. On success,
 * deserializeAnalyzeExpenseOperationBody walks the JSON object field by field and fills the
 * response builder, which the operation deserializer then builds.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.AnalyzeExpenseResponse
import aws.sdk.kotlin.services.textract.model.ExpenseDocument
import aws.sdk.kotlin.services.textract.model.TextractException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwAnalyzeExpenseError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The bytes read above are put back on a copied call, so each exception deserializer below is
    // given a response that still carries this payload.
    val response = call.response.withPayload(payload)
    val ctx = call.copy(response = response)
    // If the error body itself cannot be parsed, a generic exception wrapping the cause is thrown,
    // with metadata taken only from the response.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val err = TextractException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(err, ctx.response, null)
        throw err
    }

    // Any code not listed, including a missing one, falls back to the generic exception with the
    // parsed message; for example, the code "ThrottlingException" selects the throttling
    // deserializer.
    val err = when (errorDetails.code) {
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, ctx)

        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, ctx)

        "UnsupportedDocumentException" -> UnsupportedDocumentExceptionDeserializer().deserialize(context, ctx)

        "BadDocumentException" -> BadDocumentExceptionDeserializer().deserialize(context, ctx)

        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, ctx)

        "DocumentTooLargeException" -> DocumentTooLargeExceptionDeserializer().deserialize(context, ctx)

        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, ctx)

        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, ctx)

        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, ctx)

        else -> TextractException(errorDetails.message)
    }
    // Every error, matched or generic, gets the metadata from the parsed error details before it
    // is thrown.
    setAseErrorMetadata(err, response, errorDetails)
    throw err
}

internal fun deserializeAnalyzeExpenseOperationBody(builder: AnalyzeExpenseResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val documentMetadataDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DocumentMetadata"))
    val expenseDocumentsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ExpenseDocuments"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(documentMetadataDescriptor)
        field(expenseDocumentsDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objDescriptor)
    // The loop ends when findNextFieldIndex returns null at the end of the object; fields other
    // than the two described are skipped, so extra keys in the payload do not stop parsing.
    loop@while (true) {
        when (iterator.findNextFieldIndex()) {
            documentMetadataDescriptor.index -> builder.documentMetadata = deserializeDocumentMetadataDocument(deserializer)
            expenseDocumentsDescriptor.index -> {
                val elements = deserializer.deserializeList(expenseDocumentsDescriptor)
                val list = ArrayList<ExpenseDocument>()
                while (elements.hasNextElement()) {
                    // null entries are consumed and left out of the list
                    if (elements.nextHasValue()) {
                        list.add(deserializeExpenseDocumentDocument(deserializer))
                    } else {
                        elements.deserializeNull()
                    }
                }
                // A fresh list is assigned each time, so if the key appears twice the later list
                // replaces the earlier one.
                builder.expenseDocuments = list
            }
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
