/*
 * Holds the error path and the success-body parser for the create-face-liveness-session
 * deserializer. The error path reads the body once and rewraps the response around that payload,
 * so that per-error deserializers can read it again. It then reads an error code, picks a matching
 * exception and throws it with metadata attached. The success path walks a JSON object field by
 * field, stores SessionId in the builder and skips every other field.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CreateFaceLivenessSessionResponse
import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwCreateFaceLivenessSessionError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The copy carries the payload that was already read, so the exception deserializers below can
    // parse the body again.
    val serviceDeserializationCall = call.copy(response = call.response.withPayload(payload))

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If the error envelope itself cannot be parsed, a generic service exception is thrown
        // with no error details attached.
        throw RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
            .apply { setAseErrorMetadata(this, serviceDeserializationCall.response, null) }
    }

    // An unknown code, or a null one, falls through to a plain RekognitionException that carries
    // the parsed message.
    val ex = when (errorDetails.code) {
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, serviceDeserializationCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, serviceDeserializationCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, serviceDeserializationCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, serviceDeserializationCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, serviceDeserializationCall)
        else -> RekognitionException(errorDetails.message)
    }
    // Metadata is set on every branch's exception, including the generic fallback, before it is
    // thrown.
    setAseErrorMetadata(ex, serviceDeserializationCall.response, errorDetails)

    throw ex
}

internal fun deserializeCreateFaceLivenessSessionOperationBody(builder: CreateFaceLivenessSessionResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        loop@while (true) {
            // findNextFieldIndex returns null at the end of the object, which ends the loop.
            // Unrecognized fields are skipped rather than causing a failure.
            when (findNextFieldIndex()) {
                SESSIONID_DESCRIPTOR.index -> builder.sessionId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}

private val SESSIONID_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("SessionId"))
private val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
    field(SESSIONID_DESCRIPTOR)
}
