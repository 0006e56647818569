/*
 * Builds the request for a list-faces call: a POST to "/" whose body holds the serialized request.
 * When the body is not empty, it sets the content type to the JSON 1.1 protocol type.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.ListFacesRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListFacesOperationSerializer : HttpSerialize<ListFacesRequest> {
    override suspend fun serialize(context: ExecutionContext, input: ListFacesRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        val payload = serializeListFacesOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        // An empty body gets no Content-Type, and setMissing leaves any value already set on the
        // headers untouched.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
