/*
 * Turns a DescribeProjectVersions HTTP response into either a thrown exception or values on a
 * response builder. throwDescribeProjectVersionsError reads the whole error body once and rebuilds
 * the call around those bytes. It then picks an exception from the parsed error code and attaches
 * error metadata before throwing. deserializeDescribeProjectVersionsOperationBody walks one JSON
 * object key by key, writing the next token and the list of project version descriptions into the
 * caller's builder.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DescribeProjectVersionsResponse
import aws.sdk.kotlin.services.rekognition.model.ProjectVersionDescription
import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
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

internal suspend fun throwDescribeProjectVersionsError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read fully here and the bytes are reattached with withPayload, so the per-code
    // deserializers read the same bytes through payloadCall instead of the original body.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val payloadCall = call.copy(response = wrappedResponse)
    val deserializer = RestJsonErrorDeserializer
    // If the error envelope itself cannot be parsed, a generic RekognitionException wrapping the
    // cause is thrown, with metadata taken from the buffered response and no error details.
    val errorDetails = try { deserializer.deserialize(call.response.headers, payload) }
    catch (ex: Exception) {
        val err = RekognitionException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(err, payloadCall.response, null)
        throw err
    }

    // The error code selects a matching deserializer. An unrecognised code falls back to a generic
    // RekognitionException that carries only the parsed message.
    val ex = when (errorDetails.code) {
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, payloadCall)
        "InvalidPaginationTokenException" -> InvalidPaginationTokenExceptionDeserializer().deserialize(context, payloadCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, payloadCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, payloadCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, payloadCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, payloadCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, payloadCall)
        else -> RekognitionException(errorDetails.message)
    }
    // Metadata is attached after construction, so every branch above gets the same response and
    // error details.
    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

internal fun deserializeDescribeProjectVersionsOperationBody(builder: DescribeProjectVersionsResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)

    // Both field descriptors are registered in DESCRIPTOR_0, which is what lets findNextFieldIndex
    // report which known field the current JSON key matches.
    val NEXTTOKEN_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("NextToken"))
    val PROJECTVERSIONDESCRIPTIONS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("ProjectVersionDescriptions"))
    val DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(NEXTTOKEN_DESCRIPTOR)
        field(PROJECTVERSIONDESCRIPTIONS_DESCRIPTOR)
    }

    deserializer.deserializeStruct(DESCRIPTOR_0) {
        loop@ while (true) {
            // A null index means the object has no more keys. Unknown keys are skipped, so extra
            // fields in the payload do not stop parsing.
            when (findNextFieldIndex()) {
                NEXTTOKEN_DESCRIPTOR.index -> builder.nextToken = deserializeString()
                // The parsed list is assigned as a whole, so if the key appeared twice the later
                // list would replace the earlier one.
                PROJECTVERSIONDESCRIPTIONS_DESCRIPTOR.index -> builder.projectVersionDescriptions = deserializer.deserializeList(PROJECTVERSIONDESCRIPTIONS_DESCRIPTOR) {
                    val col0 = mutableListOf<ProjectVersionDescription>()
                    while (hasNextElement()) {
                        // JSON null entries are consumed and dropped, so an array of three entries
                        // with one null yields a two-element list.
                        if (nextHasValue()) {
                            val el0 = deserializeProjectVersionDescriptionDocument(deserializer)
                            col0.add(el0)
                        } else {
                            deserializeNull()
                        }
                    }
                    col0
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
