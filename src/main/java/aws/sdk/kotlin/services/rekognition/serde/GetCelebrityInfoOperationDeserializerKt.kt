/*
 * Holds the JSON handling for the celebrity-info response: one function turns an error response
 * into a thrown exception, the other fills a response builder from a success body. The error path
 * reads the body once and reuses those bytes both to pull out the error code and to build a copied
 * call for the per-code deserializers. The success path walks the JSON object field by field,
 * matching each field against descriptors built on every call.
 */
@file:JvmName("GetCelebrityInfoOperationDeserializerKt")

package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.GetCelebrityInfoResponse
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
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwGetCelebrityInfoError(context: ExecutionContext, call: HttpCall) : Nothing {
    val payload = call.response.body.readAll()
    // Both the error-details parse and the chosen deserializer work from this single read of the
    // body, through the payload and the copied call.
    val resp = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = resp)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch(ex: Exception) {
        // If the error body cannot be parsed, a generic RekognitionException wrapping the cause is
        // thrown, with metadata from the response but no error details.
        val ex = RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(ex, wrappedCall.response, null)
        throw ex
    }

    // Codes are matched as exact strings: "ThrottlingException" selects its own deserializer,
    // while an unlisted code falls to else and yields null.
    val deserializer = when (errorDetails.code) {
        "InternalServerError" -> InternalServerErrorDeserializer()
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer()
        "ThrottlingException" -> ThrottlingExceptionDeserializer()
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer()
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer()
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer()
        else -> null
    }
    // With no matching deserializer, a plain RekognitionException carrying the parsed message is
    // thrown instead.
    val ex = deserializer?.deserialize(context, wrappedCall) ?: RekognitionException(errorDetails.message)
    // Parsed error details are passed here, unlike the parse-failure branch above, which passes
    // null.
    setAseErrorMetadata(ex, resp, errorDetails)
    throw ex
}

internal fun deserializeGetCelebrityInfoOperationBody(builder: GetCelebrityInfoResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val KnownGenderDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("KnownGender"))
    val NameDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("Name"))
    val UrlsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Urls"))
    // The when below matches each findNextFieldIndex result against the index each descriptor
    // holds within this object descriptor.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(KnownGenderDescriptor)
        field(NameDescriptor)
        field(UrlsDescriptor)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            when (findNextFieldIndex()) {
                // KnownGender is a nested object and is parsed by its own document deserializer.
                KnownGenderDescriptor.index -> builder.knownGender = deserializeKnownGenderDocument(deserializer)
                NameDescriptor.index -> builder.name = deserializeString()
                UrlsDescriptor.index -> {
                    // Null elements in the Urls array are consumed and dropped, so ["a", null,
                    // "b"] yields a two-item list.
                    val col0 = mutableListOf<String>()
                    deserializer.deserializeList(UrlsDescriptor) {
                        while (hasNextElement()) {
                            if (nextHasValue()) col0.add(deserializeString()) else deserializeNull()
                        }
                    }
                    builder.urls = col0
                }
                // A null index means no fields remain. Any field not described above is skipped
                // rather than failing the parse.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
