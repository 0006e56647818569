/*
 * Turns a StartFaceDetection HTTP response into either a thrown RekognitionException or a filled
 * response builder. On the error path the body is read once and the call is rebuilt around those
 * bytes, so the per-code deserializers can read the same payload again. The error code is then
 * parsed from headers and payload and chosen among the known codes. On the success path the JSON
 * object is walked and only JobId is copied into the builder.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.RekognitionException
import aws.sdk.kotlin.services.rekognition.model.StartFaceDetectionResponse
import aws.smithy.kotlin.runtime.awsprotocol.AwsErrorDetails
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

internal suspend fun throwStartFaceDetectionError(context: ExecutionContext, call: HttpCall): Nothing {
    val rawResponse = call.response
    // The body stream is read once here; wrappedCall and wrappedResponse carry these bytes on, so
    // every later reader sees the same payload.
    val payloadBytes = rawResponse.body.readAll()
    val wrappedResponse = rawResponse.withPayload(payloadBytes)
    val wrappedCall = call.copy(response = wrappedResponse)

    // If the error shape cannot be parsed, a generic RekognitionException is thrown instead,
    // keeping the parse failure as its cause and attaching response metadata with null error
    // details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(rawResponse.headers, payloadBytes)
    } catch (ex: Exception) {
        val parseException = RekognitionException("Failed to parse response as 'awsJson1_1' error", ex).apply {
            setAseErrorMetadata(this, wrappedCall.response, null)
        }
        throw parseException
    }

    // For example, the code "ThrottlingException" goes to its own deserializer. A code with no
    // branch, including a null one, falls to the else branch and yields a plain
    // RekognitionException carrying only the parsed message.
    val exception = when (errorDetails.code) {
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "LimitExceededException" -> LimitExceededExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "VideoTooLargeException" -> VideoTooLargeExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        "IdempotentParameterMismatchException" -> IdempotentParameterMismatchExceptionDeserializer().deserialize(context, wrappedCall) as RekognitionException
        else -> RekognitionException(errorDetails.message)
    }
    // Runs after every branch, so whichever exception was built carries the buffered response and
    // the parsed code and message.
    setAseErrorMetadata(exception, wrappedResponse, errorDetails as AwsErrorDetails)
    throw exception
}

/**
 * Descriptors are rebuilt on each call. The loop ends when findNextFieldIndex returns null, and
 * unknown fields are skipped with skipValue, so extra members do not break parsing. If JobId is
 * absent, builder.jobId is simply never assigned.
 */
internal fun deserializeStartFaceDetectionOperationBody(builder: StartFaceDetectionResponse.Builder, payload: ByteArray) {
        val deserializer = JsonDeserializer(payload)
        val JobIdDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("JobId"))
        val OBJ_DESCRIPTOR= SdkObjectDescriptor.build {
            field(JobIdDescriptor)
        }

        deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while(true) {
                when(findNextFieldIndex()) {
                    JobIdDescriptor.index -> builder.jobId = deserializeString()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    }
