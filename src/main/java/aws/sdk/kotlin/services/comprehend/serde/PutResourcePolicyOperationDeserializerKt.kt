/*
 * Parses put-resource-policy replies in two ways: it turns a failed reply into a typed exception,
 * and it fills the response builder from a successful JSON body. The error path reads the body
 * once and places it in a copied call so the per-error deserializers can read it again. It then
 * picks the deserializer by the parsed error code.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.sdk.kotlin.services.comprehend.model.PutResourcePolicyResponse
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

/**
 * This always throws, and the Nothing return type lets callers treat the call as ending control
 * flow.
 */
internal suspend fun throwPutResourcePolicyError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // readAll has consumed the body, so the copied call carries a response rebuilt around the same
    // payload for the specific deserializers.
    val response = call.response.withPayload(payload)
    val updatedCall = call.copy(response = response)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If even the error envelope cannot be parsed, a generic ComprehendException wraps the
        // cause, with metadata from the response but no error details.
        val baseEx = ComprehendException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(baseEx, updatedCall.response, null)
        throw baseEx
    }

    // An unrecognised code falls back to a ComprehendException carrying only the server's message.
    val ex = when (errorDetails.code) {
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, updatedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, updatedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, updatedCall)
        else -> ComprehendException(errorDetails.message)
    }
    setAseErrorMetadata(ex, response, errorDetails)
    throw ex
}

internal fun deserializePutResourcePolicyOperationBody(builder: PutResourcePolicyResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)

    val PolicyRevisionIdDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("PolicyRevisionId"))

    val OBJ_DESCRIPTOR_1 = SdkObjectDescriptor.build {
        field(PolicyRevisionIdDescriptor)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR_1) {
        // Unknown fields are skipped, and the loop ends when findNextFieldIndex returns null at
        // the end of the object.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                PolicyRevisionIdDescriptor.index -> builder.policyRevisionId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
