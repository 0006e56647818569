/*
 * Turns an HTTP call's response into an AnalyzeExpenseResponse. A non-success status goes to
 * throwAnalyzeExpenseError, which never returns; otherwise the body is read in full and parsed
 * into a builder, and then the response is built.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.AnalyzeExpenseResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class AnalyzeExpenseOperationDeserializer : HttpDeserialize<AnalyzeExpenseResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): AnalyzeExpenseResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwAnalyzeExpenseError(context, call)
        }

        val builder = AnalyzeExpenseResponse.Builder()

        // An absent body skips parsing and leaves every field of the builder unset.
        response.body.readAll()?.let { deserializeAnalyzeExpenseOperationBody(builder, it) }

        builder.correctErrors()
        return builder.build()
    }
}
