/*
 * Encodes an UntagResourceRequest as a JSON object with ResourceArn and TagKeys members. The
 * descriptors are rebuilt on each call and tie each field to its JSON name.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.UntagResourceRequest
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.json.JsonSerializer
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeUntagResourceOperationBody(context: ExecutionContext, input: UntagResourceRequest): ByteArray {
    val serializer = JsonSerializer()
    val RESOURCEARN_DESCRIPTOR_0 = SdkFieldDescriptor(SerialKind.String, JsonSerialName("ResourceArn"))
    val TAGKEYS_DESCRIPTOR_0 = SdkFieldDescriptor(SerialKind.List, JsonSerialName("TagKeys"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(RESOURCEARN_DESCRIPTOR_0)
        field(TAGKEYS_DESCRIPTOR_0)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR_0) {
        // Null fields are left out rather than written as JSON null, so a request with neither
        // field set becomes an empty object.
        input.resourceArn?.let { field(RESOURCEARN_DESCRIPTOR_0, it) }
        input.tagKeys?.let { listField(TAGKEYS_DESCRIPTOR_0) {
            // Keys keep their list order, and an empty list is written as an empty JSON array.
            for (item0 in it) {
                serializeString(item0)
            }
        } }
    }

    return serializer.toByteArray()
}
