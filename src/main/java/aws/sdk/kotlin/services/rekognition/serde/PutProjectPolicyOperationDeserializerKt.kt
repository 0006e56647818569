/*
 * Holds the PutProjectPolicy error path and the success-body parser. throwPutProjectPolicyError
 * reads the body once and parses an error code from the headers and payload. It then dispatches to
 * a per-code exception deserializer, attaches error metadata and throws.
 * deserializePutProjectPolicyOperationBody walks a JSON object and copies only PolicyRevisionId
 * into the builder.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.PutProjectPolicyResponse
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

internal suspend fun throwPutProjectPolicyError(
    context: ExecutionContext,
    call: HttpCall
): Nothing {
    val payload = call.response.body.readAll()
    // The per-code deserializers read the body again, so they get a copy of the call whose
    // response carries the bytes already read here.
    val streamedCall = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If the error shape can't be parsed, a generic RekognitionException wraps the cause, with
        // metadata taken from the response but no parsed error details.
        val ex = RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(ex, streamedCall.response, null)
        throw ex
    }
    val ex = when (errorDetails.code) {
        "MalformedPolicyDocumentException" -> MalformedPolicyDocumentExceptionDeserializer().deserialize(context, streamedCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, streamedCall)
        "InvalidPolicyRevisionIdException" -> InvalidPolicyRevisionIdExceptionDeserializer().deserialize(context, streamedCall)
        "LimitExceededException" -> LimitExceededExceptionDeserializer().deserialize(context, streamedCall)
        "ServiceQuotaExceededException" -> ServiceQuotaExceededExceptionDeserializer().deserialize(context, streamedCall)
        "ResourceAlreadyExistsException" -> ResourceAlreadyExistsExceptionDeserializer().deserialize(context, streamedCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, streamedCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, streamedCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, streamedCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, streamedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, streamedCall)
        else -> {
            // An unrecognized code still throws, as a plain RekognitionException carrying the
            // message the service sent.
            val nonExhaustiveEx = RekognitionException(errorDetails.message)
            setAseErrorMetadata(nonExhaustiveEx, streamedCall.response, errorDetails)
            throw nonExhaustiveEx
        }
    }
    // Each known code returns its exception from the when expression, so metadata is attached here
    // in one place before throwing.
    setAseErrorMetadata(ex, streamedCall.response, errorDetails)
    throw ex
}

internal fun deserializePutProjectPolicyOperationBody(builder: PutProjectPolicyResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    // Only one field is described. findNextFieldIndex yields its index for the PolicyRevisionId
    // key and null at the end of the object. Any other key falls to skipValue and is ignored.
    val OBJ_0_FIELD_0 = SdkFieldDescriptor(SerialKind.String, JsonSerialName("PolicyRevisionId"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(OBJ_0_FIELD_0)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        // The loop runs until no fields remain, so the order of keys in the payload does not
        // matter.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                OBJ_0_FIELD_0.index -> builder.policyRevisionId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
