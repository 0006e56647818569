/*
 * Turns GetParallelData HTTP responses into results. On an error response it reads the body once,
 * parses an error code and message, maps the code to a typed exception, attaches metadata and
 * throws. On success it walks the JSON object and fills a GetParallelDataResponse builder field by
 * field. The error path wraps the already-read bytes in a rebuilt response and a copied call, so
 * the per-code deserializers can read the payload again. Nested location and property objects are
 * handed to document deserializers.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.GetParallelDataResponse
import aws.sdk.kotlin.services.translate.model.TranslateException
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

internal suspend fun throwGetParallelDataError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read here once; the copies built from these bytes are what the code-specific
    // deserializers below receive.
    val payload = call.response.body.readAll()
    val response = call.response.withPayload(payload)
    val errorCall = call.copy(response = response)
    // If the error envelope itself cannot be parsed, a generic TranslateException wrapping the
    // cause is thrown instead, with metadata from the rebuilt response and no error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val message = "Failed to parse response as 'awsJson1_1' error"
        val parseException = TranslateException(message, ex)
        setAseErrorMetadata(parseException, errorCall.response, null)
        throw parseException
    }
    // Known codes go to their own deserializers, which get errorCall rather than call so they read
    // the buffered payload; any other code falls back to a plain TranslateException carrying only
    // the parsed message.
    val ex = when (errorDetails.code) {
        "InvalidParameterValueException" -> InvalidParameterValueExceptionDeserializer().deserialize(context, errorCall)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, errorCall)
        "TooManyRequestsException" -> TooManyRequestsExceptionDeserializer().deserialize(context, errorCall)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, errorCall)
        else -> TranslateException(errorDetails.message)
    }
    // Metadata is attached after the when, so every branch gets it, including the fallback
    // exception.
    setAseErrorMetadata(ex, response, errorDetails)
    throw ex
}

/**
 * Keys missing from the payload leave the matching builder properties unset.
 */
internal fun deserializeGetParallelDataOperationBody(builder: GetParallelDataResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val AUXILIARYDATALOCATION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("AuxiliaryDataLocation"))
    val DATALOCATION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("DataLocation"))
    val LATESTUPDATEATTEMPTAUXILIARYDATALOCATION_DESCRIPTOR =
        SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("LatestUpdateAttemptAuxiliaryDataLocation"))
    val PARALLELDATAPROPERTIES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("ParallelDataProperties"))
    // Each registered descriptor gets an index, and findNextFieldIndex returns that index when it
    // meets the matching JSON key; the when below dispatches on it.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(AUXILIARYDATALOCATION_DESCRIPTOR)
        field(DATALOCATION_DESCRIPTOR)
        field(LATESTUPDATEATTEMPTAUXILIARYDATALOCATION_DESCRIPTOR)
        field(PARALLELDATAPROPERTIES_DESCRIPTOR)
    }
    val iterator = deserializer.deserializeStruct(OBJ_DESCRIPTOR)
    while (true) {
        // A null index means the object has ended and exits the loop; keys not registered above
        // are skipped rather than failing the parse.
        when (iterator.findNextFieldIndex()) {
            // All three location fields share one nested deserializer; only the builder property
            // they set differs.
            AUXILIARYDATALOCATION_DESCRIPTOR.index -> builder.auxiliaryDataLocation = deserializeParallelDataDataLocationDocument(deserializer)
            DATALOCATION_DESCRIPTOR.index -> builder.dataLocation = deserializeParallelDataDataLocationDocument(deserializer)
            LATESTUPDATEATTEMPTAUXILIARYDATALOCATION_DESCRIPTOR.index ->
                builder.latestUpdateAttemptAuxiliaryDataLocation = deserializeParallelDataDataLocationDocument(deserializer)
            PARALLELDATAPROPERTIES_DESCRIPTOR.index ->
                builder.parallelDataProperties = deserializeParallelDataPropertiesDocument(deserializer)
            null -> return
            else -> iterator.skipValue()
        }
    }
}
