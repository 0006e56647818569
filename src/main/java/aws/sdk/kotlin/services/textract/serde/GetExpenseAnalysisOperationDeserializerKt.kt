/*
 * Handles both outcomes of the expense-analysis response. On the error path, the body is read
 * once, the JSON error code is parsed, and a matching typed exception is thrown with metadata
 * attached. On the success path, the JSON object is walked field by field into the response
 * builder. The error path wraps the response with the payload it already read, so each per-code
 * deserializer can read it again. The body parser knows seven top-level fields, skips unknown ones
 * and drops null list elements.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.ExpenseDocument
import aws.sdk.kotlin.services.textract.model.GetExpenseAnalysisResponse
import aws.sdk.kotlin.services.textract.model.JobStatus
import aws.sdk.kotlin.services.textract.model.TextractException
import aws.sdk.kotlin.services.textract.model.Warning
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwGetExpenseAnalysisError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read here a single time; the per-code deserializers get wrappedCall, whose
    // response carries this same payload.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    // If the payload cannot be parsed as an error, a generic TextractException wraps the parse
    // failure and gets response metadata with null error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val message = "Failed to parse response as 'awsJson1_1' error"
        throw TextractException(message, ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // Each known code goes to its own deserializer, which gets the wrapped call. Any other code,
    // such as "SomeNewException", falls back to a plain TextractException that carries only the
    // parsed message.
    val err = when (errorDetails.code) {
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, wrappedCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidJobIdException" -> InvalidJobIdExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidKMSKeyException" -> InvalidKmsKeyExceptionDeserializer().deserialize(context, wrappedCall)
        else -> TextractException(errorDetails.message)
    }
    // Response metadata and the parsed error details are attached to whichever exception was
    // chosen, so every thrown error gets them.
    setAseErrorMetadata(err, wrappedResponse, errorDetails)
    throw err
}

@Suppress("NAME_SHADOWING", "UNUSED_VARIABLE", "UNUSED_VALUE")
internal fun deserializeGetExpenseAnalysisOperationBody(builder: GetExpenseAnalysisResponse.Builder, payload: ByteArray) {
    // Descriptors are rebuilt on every call. findNextFieldIndex reports a matched key by its
    // descriptor's index, which the branches below compare against.
    val deserializer: Deserializer = JsonDeserializer(payload)
    val analyzeExpenseModelVersionDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("AnalyzeExpenseModelVersion"))
    val documentMetadataDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DocumentMetadata"))
    val expenseDocumentsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ExpenseDocuments"))
    val jobStatusDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("JobStatus"))
    val nextTokenDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("NextToken"))
    val statusMessageDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("StatusMessage"))
    val warningsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Warnings"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(analyzeExpenseModelVersionDescriptor)
        field(documentMetadataDescriptor)
        field(expenseDocumentsDescriptor)
        field(jobStatusDescriptor)
        field(nextTokenDescriptor)
        field(statusMessageDescriptor)
        field(warningsDescriptor)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            // Loops until findNextFieldIndex returns null, meaning no fields remain. Keys the
            // descriptor doesn't list land in else and are skipped, so extra server fields don't
            // break parsing.
            when (findNextFieldIndex()) {
                analyzeExpenseModelVersionDescriptor.index -> builder.analyzeExpenseModelVersion = deserializeString()
                documentMetadataDescriptor.index -> builder.documentMetadata = deserializeDocumentMetadataDocument(deserializer)
                // The list is assigned whole once it is parsed: an empty JSON array gives an empty
                // list, while an absent key leaves the builder field unset.
                expenseDocumentsDescriptor.index -> {
                    val col0 = mutableListOf<ExpenseDocument>()
                    deserializer.deserializeList(expenseDocumentsDescriptor) {
                        while (hasNextElement()) {
                            // null elements are consumed but not added
                            if (nextHasValue()) {
                                col0.add(deserializeExpenseDocumentDocument(deserializer))
                            } else {
                                deserializeNull()
                            }
                        }
                    }
                    builder.expenseDocuments = col0
                }
                // The raw string is handed to JobStatus.fromValue, so unrecognized values are
                // handled by JobStatus.
                jobStatusDescriptor.index -> builder.jobStatus = JobStatus.fromValue(deserializeString())
                nextTokenDescriptor.index -> builder.nextToken = deserializeString()
                statusMessageDescriptor.index -> builder.statusMessage = deserializeString()
                warningsDescriptor.index -> {
                    val col2 = mutableListOf<Warning>()
                    deserializer.deserializeList(warningsDescriptor) {
                        while (hasNextElement()) {
                            if (nextHasValue()) {
                                col2.add(deserializeWarningDocument(deserializer))
                            } else {
                                // As with ExpenseDocuments, a null element is read and dropped, so
                                // [w1, null, w2] yields a two-element list.
                                deserializeNull()
                            }
                        }
                    }
                    builder.warnings = col2
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
