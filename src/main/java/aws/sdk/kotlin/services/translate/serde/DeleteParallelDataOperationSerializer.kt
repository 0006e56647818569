/*
 * Builds the HTTP request for deleting parallel data as a POST to the root path. The body holds
 * the bytes returned by serializeDeleteParallelDataOperationBody, and the awsJson 1.1 content type
 * is added when that body is not empty.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.DeleteParallelDataRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteParallelDataOperationSerializer : HttpSerialize<DeleteParallelDataRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DeleteParallelDataRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        val payload = serializeDeleteParallelDataOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        // Content-Type is set only for a non-empty body, and setMissing keeps any value that was
        // already set.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
