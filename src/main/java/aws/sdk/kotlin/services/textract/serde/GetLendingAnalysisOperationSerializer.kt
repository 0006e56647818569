/*
 * Builds the HTTP request for a GetLendingAnalysis call: a POST to the root path whose body is the
 * serialized request bytes.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.GetLendingAnalysisRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetLendingAnalysisOperationSerializer : HttpSerialize<GetLendingAnalysisRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetLendingAnalysisRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url { path.encoded = "/" }
        builder.body = HttpBody.fromBytes(serializeGetLendingAnalysisOperationBody(context, input))
        // Content-Type is set only when the body is not Empty. setMissing keeps any value already
        // present in the headers.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
