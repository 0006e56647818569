/*
 * Builds the CopyProjectVersion HTTP request: a POST to the root path whose body is the bytes from
 * serializeCopyProjectVersionOperationBody, labelled as AWS JSON 1.1 content.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CopyProjectVersionRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

public class CopyProjectVersionOperationSerializer : HttpSerialize<CopyProjectVersionRequest> {
    override suspend fun serialize(context: ExecutionContext, input: CopyProjectVersionRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()

        builder.method = HttpMethod.POST
        builder.url {
            // The path is fixed; no input field goes into the URL.
            path.encoded = "/"
        }
        val payload = serializeCopyProjectVersionOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)

        // setMissing leaves any Content-Type already set untouched, and an empty body gets no
        // Content-Type at all.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
