/*
 * Builds the HTTP request for DeleteDocumentClassifier as a POST to the root path, with the body
 * bytes produced by serializeDeleteDocumentClassifierOperationBody.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DeleteDocumentClassifierRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteDocumentClassifierOperationSerializer : HttpSerialize<DeleteDocumentClassifierRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DeleteDocumentClassifierRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // The path is assigned in already-encoded form, so no escaping is applied to it.
            path.encoded = "/"
        }
        builder.body = HttpBody.fromBytes(serializeDeleteDocumentClassifierOperationBody(context, input))
        // Content-Type is added only when the body is non-empty, and setMissing keeps any value an
        // earlier step already set.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
