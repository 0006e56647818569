/*
 * Builds the HTTP request for put-resource-policy: a POST to the root path whose body holds the
 * serialized request bytes. A JSON content type is attached whenever that body is present.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.PutResourcePolicyRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutResourcePolicyOperationSerializer : HttpSerialize<PutResourcePolicyRequest> {
    override suspend fun serialize(context: ExecutionContext, input: PutResourcePolicyRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        builder.body = HttpBody.fromBytes(serializePutResourcePolicyOperationBody(context, input))
        // Content-Type is added only when the body is not HttpBody.Empty, and setMissing keeps any
        // value already set on the builder.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }

        return builder
    }
}
