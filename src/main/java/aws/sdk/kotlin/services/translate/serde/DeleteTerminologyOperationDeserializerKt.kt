/*
 * Turns a failed delete-terminology response into a thrown exception. The body is read once and
 * parsed for an error code and message. The code picks a modeled exception deserializer, or a
 * generic TranslateException when no code matches.
 */
@file:JvmName("DeleteTerminologyOperationDeserializerKt")

package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.TranslateException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal suspend fun throwDeleteTerminologyError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The body bytes already read are put into a copy of the call, so the exception deserializers
    // and setAseErrorMetadata can read the payload again.
    val callWithBody = call.copy(
        response = call.response.withPayload(payload),
    )
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // When the error body cannot be parsed, a TranslateException wrapping the cause is thrown,
        // carrying response metadata but no error details.
        val parseException = TranslateException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(parseException, callWithBody.response, null)
        throw parseException
    }

    // Map the service error code to its modeled exception, falling back to the generic service exception
    val exception = when (errorDetails.code) {
        "InvalidParameterValueException" -> InvalidParameterValueExceptionDeserializer().deserialize(context, callWithBody)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, callWithBody)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, callWithBody)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, callWithBody)
        else -> TranslateException(errorDetails.message)
    }
    // Metadata comes from the copied response and the parsed details, whichever branch built the
    // exception.
    setAseErrorMetadata(exception, callWithBody.response, errorDetails)
    throw exception
}
