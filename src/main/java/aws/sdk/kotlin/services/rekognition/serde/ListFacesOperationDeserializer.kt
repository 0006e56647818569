/*
 * Turns the HTTP response of a list-faces call into a ListFacesResponse, or throws. deserialize
 * checks the status first. On failure, control goes to throwListFacesError, which reads the body,
 * parses the error code and turns it into an exception that carries error metadata. On success,
 * the body bytes go to deserializeListFacesOperationBody, which fills the shared builder from the
 * JSON. correctErrors and build then run on that builder.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.Face
import aws.sdk.kotlin.services.rekognition.model.ListFacesResponse
import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal class ListFacesOperationDeserializer : HttpDeserialize<ListFacesResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListFacesResponse {
        val response = call.response
        // throwListFacesError returns Nothing, so a non-success status never reaches the builder
        // code below.
        if (!response.status.isSuccess()) throwListFacesError(context, call)
        val builder = ListFacesResponse.Builder()
        val payload = response.body.readAll()
        // With no body, every builder field stays unset, and correctErrors and build still run.
        if (payload != null) {
            deserializeListFacesOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}

private suspend fun throwListFacesError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // Later steps use a copy of the call whose response wraps the bytes already read, so the
    // per-code deserializers and the metadata both see the same payload.
    val deserializationExceptionResponse = call.response.withPayload(payload)
    val deserializationExceptionCall = call.copy(response = deserializationExceptionResponse)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val message = "Failed to parse response as 'awsJson1_1' error"
        val cause = ex
        val deserializationException = RekognitionException(message, cause)
        setAseErrorMetadata(deserializationException, deserializationExceptionCall.response, null)
        throw deserializationException
    }

    // The parsed code picks the exception type; for example, "ThrottlingException" goes to
    // ThrottlingExceptionDeserializer. Any code not listed falls back to a generic
    // RekognitionException that carries only the parsed message.
    val exception = when (errorDetails.code) {
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, deserializationExceptionCall)
        "InvalidPaginationTokenException" -> InvalidPaginationTokenExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, deserializationExceptionCall)
        else -> RekognitionException(errorDetails.message)
    }
    // Metadata is attached to whichever exception was chosen, using the rebuilt response and the
    // parsed error details.
    setAseErrorMetadata(exception, deserializationExceptionResponse, errorDetails)
    throw exception
}

private fun deserializeListFacesOperationBody(builder: ListFacesResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    // The JSON key names here must match the service's response keys exactly, or those fields are
    // silently skipped.
    val FACEMODELVERSION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("FaceModelVersion"))
    val FACES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Faces"))
    val NEXTTOKEN_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("NextToken"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(FACEMODELVERSION_DESCRIPTOR)
        field(FACES_DESCRIPTOR)
        field(NEXTTOKEN_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        // Reads fields until findNextFieldIndex returns null at the end of the object; keys that
        // match no descriptor are skipped with skipValue instead of failing.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                FACEMODELVERSION_DESCRIPTOR.index -> builder.faceModelVersion = deserializeString()
                FACES_DESCRIPTOR.index -> builder.faces =
                    deserializer.deserializeList(FACES_DESCRIPTOR) {
                        // JSON nulls inside Faces are dropped, so [face, null, face] yields a list
                        // of two Face objects.
                        val col0 = ArrayList<Face>()
                        while (hasNextElement()) {
                            // null elements are consumed and skipped
                            val el0 = if (nextHasValue()) { deserializeFaceDocument(deserializer) } else { deserializeNull(); continue }
                            col0.add(el0)
                        }
                        col0
                    }
                NEXTTOKEN_DESCRIPTOR.index -> builder.nextToken = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
