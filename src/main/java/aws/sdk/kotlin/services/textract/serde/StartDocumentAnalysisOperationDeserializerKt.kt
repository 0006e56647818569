/*
 * Holds the error and body parsing behind the StartDocumentAnalysis operation deserializer. On
 * failure, throwStartDocumentAnalysisError reads the body once and reattaches it to a copied call
 * so each per-error deserializer can read it again. It then decodes the error code with
 * RestJsonErrorDeserializer, maps the code to a typed TextractException, and throws it with error
 * metadata attached. On success, deserializeStartDocumentAnalysisOperationBody walks the JSON
 * object and copies JobId into the response builder.
 */
@file:JvmName("StartDocumentAnalysisOperationDeserializerKt")

package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.StartDocumentAnalysisResponse
import aws.sdk.kotlin.services.textract.model.TextractException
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
 * Always throws, so the Nothing return type lets callers treat a call to it as a terminal branch.
 */
internal suspend fun throwStartDocumentAnalysisError(context: ExecutionContext, call: HttpCall) : Nothing {
    val payload = call.response.body.readAll()
    // The body bytes are reattached to a copy of the call because the per-error deserializers
    // below read the body themselves and need the same bytes.
    val responseWithPayload = call.response.withPayload(payload)
    val payloadCall = call.copy(response = responseWithPayload)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val baseException = TextractException("Failed to parse response as 'awsJson1_1' error", ex)
        setAseErrorMetadata(baseException, payloadCall.response, null)
        throw baseException
    }

    // Codes are matched as exact strings: a code of ThrottlingException yields the throttling
    // type, while any unlisted code falls to the else branch.
    val exception: TextractException = when (errorDetails.code) {
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, payloadCall)
        "BadDocumentException" -> BadDocumentExceptionDeserializer().deserialize(context, payloadCall)
        "DocumentTooLargeException" -> DocumentTooLargeExceptionDeserializer().deserialize(context, payloadCall)
        "IdempotentParameterMismatchException" -> IdempotentParameterMismatchExceptionDeserializer().deserialize(context, payloadCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, payloadCall)
        "InvalidKMSKeyException" -> InvalidKmsKeyExceptionDeserializer().deserialize(context, payloadCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, payloadCall)
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, payloadCall)
        "LimitExceededException" -> LimitExceededExceptionDeserializer().deserialize(context, payloadCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, payloadCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, payloadCall)
        "UnsupportedDocumentException" -> UnsupportedDocumentExceptionDeserializer().deserialize(context, payloadCall)
        else -> {
            // An unknown code becomes a plain TextractException carrying the server's message.
            val baseException = TextractException(errorDetails.message)
            setAseErrorMetadata(baseException, responseWithPayload, errorDetails)
            throw baseException
        }
    }

    // Metadata is attached after the typed exception is built, so it carries the parsed error
    // details and the reattached payload.
    setAseErrorMetadata(exception, responseWithPayload, errorDetails)
    throw exception
}

internal fun deserializeStartDocumentAnalysisOperationBody(builder: StartDocumentAnalysisResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    // The index of this descriptor is what findNextFieldIndex returns when it reads the JSON key
    // JobId.
    val jobIdDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("JobId"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(jobIdDescriptor)
    }

    // Read fields until the struct ends, skipping any that are not known
    val iterator = deserializer.deserializeStruct(objDescriptor)
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            jobIdDescriptor.index -> builder.jobId = iterator.deserializeString()
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
