/*
 * Turns Comprehend HTTP responses for starting a document classification job into results or
 * exceptions. The error path reads the body once, wraps it back into a copied call, reads the
 * error code from headers and body, and builds a matching exception with error metadata before
 * throwing it. The success path reads the JSON body into a response builder given by the caller,
 * filling four fields and skipping any others.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ComprehendException
import aws.sdk.kotlin.services.comprehend.model.JobStatus
import aws.sdk.kotlin.services.comprehend.model.StartDocumentClassificationJobResponse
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

/**
 * Its return type is Nothing, so every path ends in a throw: either a parse failure or the mapped
 * service exception.
 */
internal suspend fun throwStartDocumentClassificationJobError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The body stream has been read, so a copy of the response carries the bytes, letting the
    // per-code deserializers below read the payload again.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If the error shape itself cannot be parsed, a generic exception wraps the cause and gets
        // metadata with null error details.
        throw ComprehendException("Failed to parse response as 'awsJson1_1' error", ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }
    // Each known error code gets its own deserializer; any other code, including a missing one,
    // becomes a plain ComprehendException with the parsed message.
    val baseException = when (errorDetails.code) {
        "KmsKeyValidationException" -> KmsKeyValidationExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceUnavailableException" -> ResourceUnavailableExceptionDeserializer().deserialize(context, wrappedCall)
        "TooManyTagsException" -> TooManyTagsExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceInUseException" -> ResourceInUseExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidRequestException" -> InvalidRequestExceptionDeserializer().deserialize(context, wrappedCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, wrappedCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall)
        else -> ComprehendException(errorDetails.message)
    }
    // Metadata is set on the wrapped response, so it reflects the buffered payload rather than the
    // consumed stream.
    setAseErrorMetadata(baseException, wrappedResponse, errorDetails)
    throw baseException
}

/**
 * Writes only the fields found in the payload into the builder, so fields absent from the JSON
 * keep whatever the builder already held.
 */
internal fun deserializeStartDocumentClassificationJobOperationBody(builder: StartDocumentClassificationJobResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val DescField0 = SdkFieldDescriptor(SerialKind.String, JsonSerialName("DocumentClassifierArn"))
    val DescField1 = SdkFieldDescriptor(SerialKind.String, JsonSerialName("JobArn"))
    val DescField2 = SdkFieldDescriptor(SerialKind.String, JsonSerialName("JobId"))
    val DescField3 = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("JobStatus"))
    // Field indexes come from the order the descriptors are registered here, which the when
    // branches below match against.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(DescField0)
        field(DescField1)
        field(DescField2)
        field(DescField3)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // A null index means the object has ended; unknown keys are skipped so new service
            // fields don't break parsing.
            when (findNextFieldIndex()) {
                DescField0.index -> builder.documentClassifierArn = deserializeString()
                DescField1.index -> builder.jobArn = deserializeString()
                DescField2.index -> builder.jobId = deserializeString()
                // The job status arrives as a string and is turned into the JobStatus enum.
                DescField3.index -> builder.jobStatus = JobStatus.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
