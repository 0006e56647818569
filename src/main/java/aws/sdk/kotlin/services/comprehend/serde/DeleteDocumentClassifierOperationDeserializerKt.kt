/*
 * Turns a failed DeleteDocumentClassifier HTTP response into a thrown exception, and never
 * returns. The body is read once and wrapped back into a copy of the call. The error code is then
 * parsed from the headers and that payload. A recognized code selects a typed exception
 * deserializer that reads from the wrapped call; any other code yields a ComprehendException
 * carrying the parsed message. Error metadata is attached before the throw.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal suspend fun throwDeleteDocumentClassifierError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is consumed here, so later readers must use wrappedCall or wrappedResponse rather
    // than the original call.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val exception = ComprehendException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(exception, wrappedCall.response, null)
        throw exception
    }
    // Known error codes map to typed exceptions; anything else falls back to the service base exception
    val exception = when (errorDetails.code) {
        "ResourceUnavailableException" -> ResourceUnavailableExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, wrappedCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall)
        else -> ComprehendException(errorDetails.message)
    }
    // This runs for both typed and fallback exceptions and passes the parsed details, whereas the
    // parse-failure path above passes null.
    setAseErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}
