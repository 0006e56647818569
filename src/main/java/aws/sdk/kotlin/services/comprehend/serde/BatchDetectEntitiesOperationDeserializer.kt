/*
 * Turns a BatchDetectEntities HTTP response into either a thrown exception or filled response
 * builder fields. throwBatchDetectEntitiesError buffers the error body, reads the error code from
 * it and picks the matching exception deserializer, falling back to a plain ComprehendException
 * for unknown codes. deserializeBatchDetectEntitiesOperationBody walks the JSON object field by
 * field, building the ErrorList and ResultList collections and skipping any other fields.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectEntitiesItemResult
import aws.sdk.kotlin.services.comprehend.model.BatchDetectEntitiesResponse
import aws.sdk.kotlin.services.comprehend.model.BatchItemError
import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

/**
 * Never returns normally, because every path ends in a throw. An error body that cannot be parsed
 * becomes a generic ComprehendException that carries the parse failure as its cause.
 */
internal suspend fun throwBatchDetectEntitiesError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read into memory once, and a copy of the call is made with that payload, so the
    // chosen exception deserializer reads the buffered bytes.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val err = ComprehendException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(err, wrappedCall.response, null)
        throw err
    }

    // The error code picks the exception type: for example, the code "InvalidRequestException"
    // goes to InvalidRequestExceptionDeserializer, while an unrecognized code yields a plain
    // ComprehendException with the parsed message.
    val exception = when (errorDetails.code) {
        "BatchSizeLimitExceededException" -> BatchSizeLimitExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "TextSizeLimitExceededException" -> TextSizeLimitExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, wrappedCall)
        "UnsupportedLanguageException" -> UnsupportedLanguageExceptionDeserializer().deserialize(context, wrappedCall)
        else -> ComprehendException(errorDetails.message)
    }

    // Metadata from the parsed error details is attached to whichever exception was chosen, before
    // it is thrown.
    setAseErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

internal fun deserializeBatchDetectEntitiesOperationBody(builder: BatchDetectEntitiesResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)

    val ErrorList_Descriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ErrorList"))
    val ResultList_Descriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ResultList"))
    // The object descriptor lists the two fields that the loop below matches by their index.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ErrorList_Descriptor)
        field(ResultList_Descriptor)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        // Loops until findNextFieldIndex returns null at the end of the object. Fields not
        // described are skipped with skipValue, and a repeated field overwrites the list set
        // earlier.
        loop@while(true) {
            when (findNextFieldIndex()) {
                ErrorList_Descriptor.index -> {
                    val included = deserializer.deserializeList(ErrorList_Descriptor) {
                        val col0 = mutableListOf<BatchItemError>()
                        while (hasNextElement()) {
                            val el0 = if (nextHasValue()) {
                                val el0 = deserializeBatchItemErrorDocument(deserializer)
                                el0
                            } else {
                                deserializeNull()

                            }
                            // JSON null elements are dropped, so [item, null, item] yields a
                            // two-element list rather than one that holds nulls.
                            if (el0 != null) { col0.add(el0) }
                        }
                        col0
                    }
                    builder.errorList = included
                }
                ResultList_Descriptor.index -> {
                    val included = deserializer.deserializeList(ResultList_Descriptor) {
                        val col0 = mutableListOf<BatchDetectEntitiesItemResult>()
                        while (hasNextElement()) {
                            val el0 = if (nextHasValue()) {
                                val el0 = deserializeBatchDetectEntitiesItemResultDocument(deserializer)
                                el0
                            } else {
                                deserializeNull()

                            }
                            if (el0 != null) { col0.add(el0) }
                        }
                        col0
                    }
                    builder.resultList = included
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
