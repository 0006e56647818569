/*
 * Parses GetLendingAnalysis replies from raw bytes. throwGetLendingAnalysisError reads the error
 * body once, picks an exception type from the error code and always throws.
 * deserializeGetLendingAnalysisOperationBody fills a response builder from a JSON object, one
 * field at a time. Both work on an already-read ByteArray, not the body stream.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.GetLendingAnalysisResponse
import aws.sdk.kotlin.services.textract.model.JobStatus
import aws.sdk.kotlin.services.textract.model.LendingResult
import aws.sdk.kotlin.services.textract.model.TextractException
import aws.sdk.kotlin.services.textract.model.Warning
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

internal suspend fun throwGetLendingAnalysisError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read once here, and the wrapped response carries these bytes. Each per-code
    // deserializer below gets the payload through wrappedCall rather than through the original
    // call.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    // Any exception while parsing the error shape is wrapped in a TextractException that keeps the
    // cause. Its metadata gets null error details because none were parsed.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        throw TextractException("Failed to parse response as 'awsJson1_1' error", ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // Known codes map to their own deserializers. Any other code, such as one missing from this
    // list, becomes a plain TextractException carrying only the parsed message.
    val ex = when (errorDetails.code) {
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, wrappedCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, wrappedCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, wrappedCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidJobIdException" -> InvalidJobIdExceptionDeserializer().deserialize(context, wrappedCall)
        "InvalidKMSKeyException" -> InvalidKmsKeyExceptionDeserializer().deserialize(context, wrappedCall)
        else -> TextractException(errorDetails.message)
    }

    // Metadata is attached whichever branch produced ex. The Nothing return type means callers
    // never continue past this function.
    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

/**
 * Fills builder from the top-level JSON object in payload. A key absent from the payload leaves
 * the matching builder property untouched.
 */
internal fun deserializeGetLendingAnalysisOperationBody(builder: GetLendingAnalysisResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val analyzeLendingModelVersionDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("AnalyzeLendingModelVersion"))
    val documentMetadataDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DocumentMetadata"))
    val jobStatusDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("JobStatus"))
    val nextTokenDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("NextToken"))
    val resultsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Results"))
    val statusMessageDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("StatusMessage"))
    val warningsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Warnings"))
    // The object descriptor groups the seven field descriptors. findNextFieldIndex below matches
    // each JSON key against them and returns the matching descriptor's index.
    val descriptor = SdkObjectDescriptor.build {
        field(analyzeLendingModelVersionDescriptor)
        field(documentMetadataDescriptor)
        field(jobStatusDescriptor)
        field(nextTokenDescriptor)
        field(resultsDescriptor)
        field(statusMessageDescriptor)
        field(warningsDescriptor)
    }

    deserializer.deserializeStruct(descriptor) {
        // Keys are handled in whatever order they appear in the payload. A repeated key overwrites
        // the earlier value on the builder.
        loop@while (true) {
            when (findNextFieldIndex()) {
                analyzeLendingModelVersionDescriptor.index -> builder.analyzeLendingModelVersion = deserializeString()
                documentMetadataDescriptor.index -> builder.documentMetadata = deserializeDocumentMetadataDocument(deserializer)
                jobStatusDescriptor.index -> builder.jobStatus = JobStatus.fromValue(deserializeString())
                nextTokenDescriptor.index -> builder.nextToken = deserializeString()
                resultsDescriptor.index -> builder.results = deserializer.deserializeList(resultsDescriptor) {
                    val results = mutableListOf<LendingResult>()
                    while (hasNextElement()) {
                        // null elements are consumed and dropped
                        if (nextHasValue()) {
                            results.add(deserializeLendingResultDocument(deserializer))
                        } else {
                            deserializeNull()
                        }
                    }
                    results
                }
                statusMessageDescriptor.index -> builder.statusMessage = deserializeString()
                warningsDescriptor.index -> builder.warnings = deserializer.deserializeList(warningsDescriptor) {
                    val warnings = mutableListOf<Warning>()
                    // As with Results, null entries are skipped: a Warnings array of [w1, null,
                    // w2] yields a two-element list.
                    while (hasNextElement()) {
                        if (nextHasValue()) {
                            warnings.add(deserializeWarningDocument(deserializer))
                        } else {
                            deserializeNull()
                        }
                    }
                    warnings
                }
                // A null index marks the end of the object and ends the loop. An unrecognised key
                // falls to else, whose value is skipped so parsing continues with the next key.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
