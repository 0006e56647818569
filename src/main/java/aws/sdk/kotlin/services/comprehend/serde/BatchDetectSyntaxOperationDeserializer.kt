/*
 * Turns Comprehend BatchDetectSyntax HTTP responses into either thrown exceptions or a filled
 * response builder. The error path reads the whole body once, parses an error code from the
 * headers and payload, and picks a matching exception deserializer, falling back to a generic
 * ComprehendException; every path through it ends in a throw. The success path walks one JSON
 * object and fills the builder's errorList and resultList, passing each element to its own
 * document deserializer, which reads from the same JsonDeserializer.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectSyntaxResponse
import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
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

internal suspend fun throwBatchDetectSyntaxError(context: ExecutionContext, call: HttpCall): Nothing {
    // Reading the body drains it, so the response is rebuilt around the buffered bytes, and later
    // readers, including the chosen exception deserializer, get callWithPayload instead of the
    // drained original.
    val payload = call.response.body.readAll()
    val responseWithPayload = call.response.withPayload(payload)
    val callWithPayload = call.copy(response = responseWithPayload)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val parseError = ComprehendException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(parseError, callWithPayload.response, null)
        throw parseError
    }

    // Any code not listed here, including a missing code, yields null and falls through to the
    // generic exception below.
    val deserializer = when (errorDetails.code) {
        "BatchSizeLimitExceededException" -> BatchSizeLimitExceededExceptionDeserializer()
        "TextSizeLimitExceededException" -> TextSizeLimitExceededExceptionDeserializer()
        "InternalServerException" -> InternalServerExceptionDeserializer()
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer()
        "UnsupportedLanguageException" -> UnsupportedLanguageExceptionDeserializer()
        else -> null
    }

    if (deserializer != null) {
        val ex = deserializer.deserialize(context, callWithPayload)
        setAseErrorMetadata(ex, responseWithPayload, errorDetails)
        throw ex
    }

    // An unknown error keeps the parsed message and gets the same metadata treatment as the typed
    // exceptions.
    val exMessage = errorDetails.message
    val ex = ComprehendException(exMessage)
    setAseErrorMetadata(ex, responseWithPayload, errorDetails)
    throw ex
}

internal fun deserializeBatchDetectSyntaxOperationBody(builder: BatchDetectSyntaxResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val ErrorListDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ErrorList"))
    val ResultListDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ResultList"))
    val responseBodyDescriptor = SdkObjectDescriptor.build {
        field(ErrorListDescriptor)
        field(ResultListDescriptor)
    }
    deserializer.deserializeStruct(responseBodyDescriptor) {
        // Fields are read in whatever order they appear and matched by descriptor index; a null
        // index means the object has ended, and unrecognised keys are skipped instead of failing.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                ErrorListDescriptor.index -> {
                    builder.errorList = buildList {
                        deserializer.deserializeList(ErrorListDescriptor) {
                            while (hasNextElement()) {
                                // JSON null entries are consumed but not added, so an ErrorList of
                                // [a, null, b] becomes a two-element list.
                                if (nextHasValue()) {
                                    val el0 = deserializeBatchItemErrorDocument(deserializer)
                                    add(el0)
                                } else {
                                    deserializeNull()
                                }
                            }
                        }
                    }
                }
                ResultListDescriptor.index -> {
                    builder.resultList = buildList {
                        deserializer.deserializeList(ResultListDescriptor) {
                            while (hasNextElement()) {
                                if (nextHasValue()) {
                                    val el0 = deserializeBatchDetectSyntaxItemResultDocument(deserializer)
                                    add(el0)
                                } else {
                                    deserializeNull()
                                }
                            }
                        }
                    }
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
