/*
 * Builds the HTTP request for the expense-analysis call: a POST to the root path whose body is the
 * JSON bytes produced by serializeGetExpenseAnalysisOperationBody.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.GetExpenseAnalysisRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetExpenseAnalysisOperationSerializer : HttpSerialize<GetExpenseAnalysisRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetExpenseAnalysisRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()

        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }

        val payload = serializeGetExpenseAnalysisOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        // Content-Type is set only for a non-empty body, and setMissing leaves any value an
        // earlier step already set in place.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }

        return builder
    }
}
