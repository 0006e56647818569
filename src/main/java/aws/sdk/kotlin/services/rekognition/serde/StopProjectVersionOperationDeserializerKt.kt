/*
 * Turns a stop-project-version HTTP reply into either a thrown exception or response fields.
 * throwStopProjectVersionError reads the error body once and parses the error code from the
 * headers and payload. It then picks a typed exception deserializer for that code, attaches error
 * metadata to the exception and throws it. deserializeStopProjectVersionOperationBody walks the
 * JSON object and sets only the status.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.ProjectVersionStatus
import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.sdk.kotlin.services.rekognition.model.StopProjectVersionResponse
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwStopProjectVersionError(context: ExecutionContext, call: HttpCall): Nothing {
    // readAll consumes the body, so the call is copied with the bytes reattached. The per-code
    // deserializers below receive updatedCall so they can read the payload again.
    val payload = call.response.body.readAll()
    val updatedCall = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If the error envelope cannot be parsed, a generic exception wraps the parse failure as
        // its cause. It carries response metadata but no error details.
        throw RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
            .also { setAseErrorMetadata(it, updatedCall.response, null) }
    }

    // Any code not listed, for example "SomeNewError", falls back to a plain RekognitionException
    // with the parsed message.
    val ex = when (errorDetails.code) {
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, updatedCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, updatedCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, updatedCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, updatedCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, updatedCall)
        else -> RekognitionException(errorDetails.message)
    }

    setAseErrorMetadata(ex, updatedCall.response, errorDetails)

    throw ex
}

internal fun deserializeStopProjectVersionOperationBody(builder: StopProjectVersionResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)

    // The "Status" member arrives as a JSON string and is turned into a ProjectVersionStatus
    // through fromValue.
    val STATUS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("Status"))

    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(STATUS_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // A null index marks the end of the object and ends the loop. Unrecognised keys are
            // skipped, so extra fields in the payload do not break parsing.
            when(findNextFieldIndex()) {
                STATUS_DESCRIPTOR.index -> builder.status = ProjectVersionStatus.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

}
