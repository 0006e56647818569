/*
 * Builds the HTTP request for starting a document classification job. The request is always a POST
 * to the root path. The body comes from a separate body serializer, and a JSON 1.1 content type is
 * added only when that body is not empty.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.StartDocumentClassificationJobRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StartDocumentClassificationJobOperationSerializer : HttpSerialize<StartDocumentClassificationJobRequest> {
    override suspend fun serialize(context: ExecutionContext, input: StartDocumentClassificationJobRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // The operation is not named in the path; every request of this kind targets the root.
            path.encoded = "/"
        }
        val bytes = serializeStartDocumentClassificationJobOperationBody(context, input)
        builder.body = HttpBody.fromBytes(bytes)
        if (builder.body !is HttpBody.Empty) {
            // setMissing leaves any Content-Type already set in place and only supplies this value
            // when none exists.
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
