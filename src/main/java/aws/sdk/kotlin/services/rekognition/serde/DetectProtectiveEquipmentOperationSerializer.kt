/*
 * Builds a POST request to the root path "/" whose body is the bytes from
 * serializeDetectProtectiveEquipmentOperationBody. No request data goes into the URL.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DetectProtectiveEquipmentRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DetectProtectiveEquipmentOperationSerializer : HttpSerialize<DetectProtectiveEquipmentRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DetectProtectiveEquipmentRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        builder.body = HttpBody.fromBytes(serializeDetectProtectiveEquipmentOperationBody(context, input))
        if (builder.body !is HttpBody.Empty) {
            // setMissing keeps any Content-Type that is already present. The header is added only
            // when the body is not Empty.
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
