/*
 * Turns Comprehend responses for the describe-dominant-language-detection-job call into Kotlin
 * values. One function converts a failed HTTP call into a thrown ComprehendException, and the
 * other fills a response builder from a JSON success body. The error path buffers the body once
 * and parses the error code from the headers and bytes. It then hands a call rebuilt around the
 * buffered bytes to the per-error deserializers, so each of them can read the body again.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.sdk.kotlin.services.comprehend.model.DescribeDominantLanguageDetectionJobResponse
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

/**
 * Declared to return Nothing because every path ends in a throw, either the parse failure or the
 * mapped exception.
 */
internal suspend fun throwDescribeDominantLanguageDetectionJobError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // readAll consumes the original body stream, so the response is rebuilt around the buffered
    // bytes before any deserializer reads it.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val parseError = ComprehendException("Failed to parse response as 'awsJson1_1' error", ex)
        // No parsed error details exist at this point, so the metadata is attached with null in
        // their place.
        setAseErrorMetadata(parseError, wrappedCall.response, null)
        throw parseError
    }

    // Map the modeled error code to its exception; unknown codes fall back to the generic service exception
    val ex: ComprehendException = when (errorDetails.code) {
        "JobNotFoundException" -> JobNotFoundExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, wrappedCall)
        else -> ComprehendException(errorDetails.message)
    }

    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

internal fun deserializeDescribeDominantLanguageDetectionJobOperationBody(builder: DescribeDominantLanguageDetectionJobResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val DOMINANTLANGUAGEDETECTIONJOBPROPERTIES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DominantLanguageDetectionJobProperties"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(DOMINANTLANGUAGEDETECTIONJOBPROPERTIES_DESCRIPTOR)
    }

    val iterator = deserializer.deserializeStruct(OBJ_DESCRIPTOR)
    // The loop runs until findNextFieldIndex returns null. Fields that are not in OBJ_DESCRIPTOR
    // reach the else branch and are skipped, so extra keys in the JSON don't stop parsing.
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            DOMINANTLANGUAGEDETECTIONJOBPROPERTIES_DESCRIPTOR.index -> builder.dominantLanguageDetectionJobProperties = deserializeDominantLanguageDetectionJobPropertiesDocument(deserializer)
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
