/*
 * Decodes the outcome of a CopyProjectVersion call. For a failure, the body is read into bytes and
 * the error code and message are parsed from headers and bytes. The code then picks a matching
 * exception deserializer, or falls back to a plain RekognitionException, before metadata is
 * attached and the exception thrown. For a success, a JSON struct walk keeps only
 * ProjectVersionArn.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CopyProjectVersionResponse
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
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwCopyProjectVersionError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read once here; the bytes are put back into a copied response and call, so each
    // per-code deserializer below reads the same payload.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    // If the code and message cannot be parsed, the cause is wrapped in a RekognitionException
    // with null error details, so callers still get this service's exception type.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (err: Exception) {
        val parseError = RekognitionException("Failed to parse response as 'awsJson1_1' error", err)
        setAseErrorMetadata(parseError, wrappedCall.response, null)
        throw parseError
    }

    // Codes match by exact string: "ThrottlingException" goes to ThrottlingExceptionDeserializer,
    // while an unlisted code yields a generic RekognitionException carrying the parsed message.
    val ex: RekognitionException = when (errorDetails.code) {
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, wrappedCall)
        "LimitExceededException" -> LimitExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "ServiceQuotaExceededException" -> ServiceQuotaExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall)
        else -> RekognitionException(errorDetails.message)
    }

    // Metadata is set on whichever exception was chosen, the generic fallback included.
    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

internal fun deserializeCopyProjectVersionOperationBody(builder: CopyProjectVersionResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val projectVersionArnDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("ProjectVersionArn"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(projectVersionArnDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objDescriptor)
    loop@while (true) {
        // null marks the end of the object; other fields are skipped, so an absent
        // ProjectVersionArn just leaves the builder field unset.
        when (iterator.findNextFieldIndex()) {
            projectVersionArnDescriptor.index -> builder.projectVersionArn = iterator.deserializeString()
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
