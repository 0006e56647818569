/*
 * Builds the HTTP request for the create-face-liveness-session operation. It is a POST to the root
 * path, and its body is the serialized input.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CreateFaceLivenessSessionRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class CreateFaceLivenessSessionOperationSerializer : HttpSerialize<CreateFaceLivenessSessionRequest> {
    override suspend fun serialize(context: ExecutionContext, input: CreateFaceLivenessSessionRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        builder.body = HttpBody.fromBytes(serializeCreateFaceLivenessSessionOperationBody(context, input))
        // Content-Type is set only when the body is not HttpBody.Empty. Because setMissing is
        // used, a Content-Type header that is already present is left in place.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
