/*
 * Holds the two helpers behind the DescribeDataset deserializer: one maps a failed response to a
 * typed exception and throws it, the other fills a response builder from a JSON body. The error
 * path reads the body once, re-attaches those bytes to a copy of the call, and hands that copy to
 * the per-error deserializers, so they can read the payload too. The success path walks the
 * top-level JSON object and keeps only DatasetProperties, skipping every other field.
 */
@file:JvmName("DescribeDatasetOperationDeserializerKt")

package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.sdk.kotlin.services.comprehend.model.DescribeDatasetResponse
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

internal suspend fun throwDescribeDatasetError(context: ExecutionContext, call: HttpCall): Nothing {
    val payloadBytes = call.response.body.readAll()
    // The body has just been read here, so wrappedCall, not call, is what the typed error
    // deserializers and the metadata step receive.
    val wrappedResponse = call.response.withPayload(payloadBytes)
    val wrappedCall = call.copy(response = wrappedResponse)

    // The generic deserializer extracts the error code and message from the headers and the
    // payload bytes.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payloadBytes)
    } catch (ex: Exception) {
        // When the error shape cannot be read, a generic ComprehendException carrying the parse
        // failure as its cause is thrown instead, with null passed for the error details.
        throw ComprehendException("Failed to parse response as 'awsJson1_1' error", ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // A missing code becomes "Unknown" and falls to the generic branch; an unlisted code such as
    // "ValidationException" also gives a plain ComprehendException with only the parsed message.
    val exception = when (errorDetails.code ?: "Unknown") {
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, wrappedCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall)
else -> ComprehendException(errorDetails.message)
    }

    // Metadata is attached to the typed and the generic exception alike before throwing.
    setAseErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

@OptIn(ExperimentalStdlibApi::class)
internal fun deserializeDescribeDatasetOperationBody(builder: DescribeDatasetResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val DATASET_PROPERTIES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DatasetProperties"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(DATASET_PROPERTIES_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@ while (true) {
            // A null index means the object has no more fields and ends the loop; fields that are
            // not described are skipped.
            when (findNextFieldIndex()) {
                DATASET_PROPERTIES_DESCRIPTOR.index -> builder.datasetProperties = deserializeDatasetPropertiesDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
