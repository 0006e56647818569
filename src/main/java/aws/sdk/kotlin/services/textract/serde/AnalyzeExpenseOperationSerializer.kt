/*
 * Builds the HTTP request for AnalyzeExpense: a POST to the root path whose body is the bytes from
 * serializeAnalyzeExpenseOperationBody, tagged with the awsJson 1.1 content type.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.AnalyzeExpenseRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class AnalyzeExpenseOperationSerializer : HttpSerialize<AnalyzeExpenseRequest> {
    override suspend fun serialize(
        context: ExecutionContext,
        input: AnalyzeExpenseRequest
    ): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        val payload = serializeAnalyzeExpenseOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        // The content type is added only when there is a body, and setMissing leaves any
        // Content-Type header already present unchanged.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
