/*
 * Builds the HTTP request for UpdateDatasetEntries: a POST to the root path, with the request
 * serialized into a JSON 1.1 body.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.UpdateDatasetEntriesRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class UpdateDatasetEntriesOperationSerializer : HttpSerialize<UpdateDatasetEntriesRequest> {

    override suspend fun serialize(context: ExecutionContext, input: UpdateDatasetEntriesRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // The operation is not chosen by the path, which is always "/".
            path.encoded = "/"
        }

        val payload = serializeUpdateDatasetEntriesOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)

        // The Content-Type is only added when the body is not Empty, and setMissing keeps any
        // value that is already set.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }

}
