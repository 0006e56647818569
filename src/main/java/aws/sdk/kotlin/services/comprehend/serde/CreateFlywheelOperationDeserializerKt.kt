/*
 * Handles both outcomes of the CreateFlywheel JSON exchange. On failure, throwCreateFlywheelError
 * reads the body once and parses the error code and message. It then maps the code to a matching
 * exception deserializer, or to a plain ComprehendException, attaches error metadata and throws.
 * On success, deserializeCreateFlywheelOperationBody walks the JSON object and copies its two ARN
 * fields into the response builder.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.sdk.kotlin.services.comprehend.model.CreateFlywheelResponse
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

internal suspend fun throwCreateFlywheelError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read once here, and the call is copied with a response carrying those bytes, so
    // the exception deserializers below work from updatedCall and not the consumed original.
    val payload = call.response.body.readAll()
    val updatedCall = call.copy(
        response = call.response.withPayload(payload),
    )

    // deserialize the error details
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (e: Exception) {
        // If the error body cannot be parsed, a generic ComprehendException wrapping the cause is
        // thrown at once, with metadata from the response but null error details.
        throw ComprehendException("Failed to parse response as 'awsJson1_1' error", e).also {
            setAseErrorMetadata(it, updatedCall.response, null)
        }
    }

    // resolve the error code to a specific exception type
    val ex = when (errorDetails.code) {
        "ResourceLimitExceededException" -> ResourceLimitExceededExceptionDeserializer().deserialize(context, updatedCall)
        "KmsKeyValidationException" -> KmsKeyValidationExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceUnavailableException" -> ResourceUnavailableExceptionDeserializer().deserialize(context, updatedCall)
        "TooManyTagsException" -> TooManyTagsExceptionDeserializer().deserialize(context, updatedCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, updatedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, updatedCall)
        "UnsupportedLanguageException" -> UnsupportedLanguageExceptionDeserializer().deserialize(context, updatedCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, updatedCall)
        else -> ComprehendException(errorDetails.message)
    }

    // ensure optional error metadata is available
    setAseErrorMetadata(ex, updatedCall.response, errorDetails)

    // The Nothing return type holds because every path ends in a throw, either here or in the
    // parse failure above.
    throw ex
}

internal fun deserializeCreateFlywheelOperationBody(builder: CreateFlywheelResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val ActiveModelArnDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("ActiveModelArn"))
    val FlywheelArnDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("FlywheelArn"))
    // Building the descriptor assigns each field the index that findNextFieldIndex reports, which
    // the loop below matches against.
    val descriptor = SdkObjectDescriptor.build {
        field(ActiveModelArnDescriptor)
        field(FlywheelArnDescriptor)
    }

    val iterator = deserializer.deserializeStruct(descriptor)
    loop@while (true) {
        // Unknown keys go through skipValue, so extra fields never fail parsing, and null marks
        // the end of the object. For example, {"FlywheelArn":"x","Other":1} sets only flywheelArn
        // and leaves activeModelArn unset.
        when (iterator.findNextFieldIndex()) {
            ActiveModelArnDescriptor.index -> builder.activeModelArn = iterator.deserializeString()
            FlywheelArnDescriptor.index -> builder.flywheelArn = iterator.deserializeString()
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
