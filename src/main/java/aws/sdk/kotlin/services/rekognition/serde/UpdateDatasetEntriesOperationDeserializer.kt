/*
 * Turns a failed UpdateDatasetEntries HTTP response into a thrown RekognitionException subtype.
 * The response body is read once, then attached back to a copy of the call. The error code is
 * parsed from the headers and that payload, and the code picks a per-error deserializer. Error
 * metadata is attached before the throw, and the function never returns normally.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

suspend fun throwUpdateDatasetEntriesError(context: ExecutionContext, call: HttpCall): Nothing  {
    // Reading the body uses up its stream, so the bytes are wrapped back into a response copy that
    // the per-error deserializers below can read again.
    val payload = call.response.body.readAll()
    val responseWithPayload = call.response.withPayload(payload)
    val callWithBody = call.copy(response = responseWithPayload)
    // If the error envelope cannot be parsed, a plain RekognitionException wraps the cause and
    // gets response metadata with null error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val parseError = RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(parseError, callWithBody.response, null)
        throw parseError
    }

    // For example, the code "ThrottlingException" goes to ThrottlingExceptionDeserializer, while
    // an unrecognised or missing code falls to a generic exception that carries the parsed
    // message.
    val ex: RekognitionException = when (errorDetails.code) {
            "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, callWithBody)
            "LimitExceededException" -> LimitExceededExceptionDeserializer().deserialize(context, callWithBody)
            "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, callWithBody)
            "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, callWithBody)
            "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, callWithBody)
            "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, callWithBody)
            "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, callWithBody)
            "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, callWithBody)
            else -> RekognitionException(errorDetails.message)
    }
    // Metadata is attached on every branch, including the generic fallback.
    setAseErrorMetadata(ex, responseWithPayload, errorDetails)
    throw ex
}
