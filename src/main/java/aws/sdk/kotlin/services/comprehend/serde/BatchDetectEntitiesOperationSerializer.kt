/*
 * Builds the HTTP request for BatchDetectEntities, a POST to the root path whose body is the bytes
 * returned by serializeBatchDetectEntitiesOperationBody.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectEntitiesRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class BatchDetectEntitiesOperationSerializer : HttpSerialize<BatchDetectEntitiesRequest> {
    override suspend fun serialize(context: ExecutionContext, input: BatchDetectEntitiesRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }

        val payload = serializeBatchDetectEntitiesOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)

        // Content-Type is set only when the body is not HttpBody.Empty, and setMissing leaves any
        // value already present untouched.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
