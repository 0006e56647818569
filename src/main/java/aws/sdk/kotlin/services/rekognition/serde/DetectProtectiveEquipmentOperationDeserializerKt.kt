/*
 * Holds the failure and success parsing paths for the protective equipment detection call. On
 * failure, the body is read once, attached to a copied call, and matched by error code to a
 * specific RekognitionException deserializer or a generic exception, and response metadata is set
 * before throwing. On success, the top-level JSON object is walked key by key into the response
 * builder, and nested person and summary structures go to their own document deserializers.
 */
@file:JvmName("DetectProtectiveEquipmentOperationDeserializerKt")

package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DetectProtectiveEquipmentResponse
import aws.sdk.kotlin.services.rekognition.model.ProtectiveEquipmentPerson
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

internal suspend fun throwDetectProtectiveEquipmentError(context: ExecutionContext, call: HttpCall): Nothing {
    // The bytes are re-attached to a copy of the call through withPayload, so the code lookup
    // below and the chosen deserializer both read the same payload.
    val payload = call.response.body.readAll()
    val phaseOneResponse = call.response.withPayload(payload)
    val phaseOneCall = call.copy(response = phaseOneResponse)

    // If the error body cannot be parsed at all, a generic exception that wraps the cause is
    // thrown instead. It carries response metadata but no error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val message = "Failed to parse response as 'awsJson1_1' error"
        throw RekognitionException(message, ex).also {
            setAseErrorMetadata(it, phaseOneCall.response, null)
        }
    }

    // Codes match as exact strings. For example, "ThrottlingException" selects
    // ThrottlingExceptionDeserializer, while any code not listed gives a plain
    // RekognitionException with the parsed message.
    val exception: RekognitionException = when (errorDetails.code) {
        "InvalidS3ObjectException" -> InvalidS3ObjectExceptionDeserializer().deserialize(context, phaseOneCall)
        "InternalServerError" -> InternalServerErrorDeserializer().deserialize(context, phaseOneCall)
        "ProvisionedThroughputExceededException" -> ProvisionedThroughputExceededExceptionDeserializer().deserialize(context, phaseOneCall)
        "ImageTooLargeException" -> ImageTooLargeExceptionDeserializer().deserialize(context, phaseOneCall)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, phaseOneCall)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, phaseOneCall)
        "InvalidParameterException" -> InvalidParameterExceptionDeserializer().deserialize(context, phaseOneCall)
        "InvalidImageFormatException" -> InvalidImageFormatExceptionDeserializer().deserialize(context, phaseOneCall)
        else -> RekognitionException(errorDetails.message)
    }
    // This runs after the mapping, so both the specific and the generic exceptions carry the
    // response and the parsed error details.
    setAseErrorMetadata(exception, phaseOneResponse, errorDetails)
    throw exception
}

/**
 * Writes each recognized top-level field directly into builder. A field absent from the JSON
 * leaves that builder property as it was.
 */
internal fun deserializeDetectProtectiveEquipmentOperationBody(builder: DetectProtectiveEquipmentResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val PersonsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("Persons"))
    val ProtectiveEquipmentModelVersionDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("ProtectiveEquipmentModelVersion"))
    val SummaryDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("Summary"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(PersonsDescriptor)
        field(ProtectiveEquipmentModelVersionDescriptor)
        field(SummaryDescriptor)
    }
    // findNextFieldIndex gives a descriptor index for each known key and null at the end of the
    // object, and skipValue discards any other key.
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                PersonsDescriptor.index -> builder.persons =
                    deserializer.deserializeList(PersonsDescriptor) {
                        val col = ArrayList<ProtectiveEquipmentPerson>()
                        while (hasNextElement()) {
                            // null elements are consumed and skipped
                            val el = if (nextHasValue()) { deserializeProtectiveEquipmentPersonDocument(deserializer) } else { deserializeNull(); continue }
                            col.add(el)
                        }
                        // A new list is built on every call. For example, [p1, null, p2] in the
                        // JSON becomes a two-element list.
                        col
                    }
                ProtectiveEquipmentModelVersionDescriptor.index -> builder.protectiveEquipmentModelVersion = deserializeString()
                SummaryDescriptor.index -> builder.summary = deserializeProtectiveEquipmentSummaryDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
