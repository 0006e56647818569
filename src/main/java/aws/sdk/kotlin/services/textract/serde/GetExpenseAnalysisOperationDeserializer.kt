/*
 * Turns the HTTP response for the expense-analysis result into a GetExpenseAnalysisResponse. A
 * non-success status goes to the error thrower; otherwise the body is parsed into a builder, which
 * is then corrected and built.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.GetExpenseAnalysisResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetExpenseAnalysisOperationDeserializer : HttpDeserialize<GetExpenseAnalysisResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetExpenseAnalysisResponse {
        if (!call.response.status.isSuccess()) {
            throwGetExpenseAnalysisError(context, call)
        }

        val builder = GetExpenseAnalysisResponse.Builder()
        // If readAll yields null there is nothing to parse, so no fields are set before
        // correctErrors runs.
        call.response.body.readAll()?.let { deserializeGetExpenseAnalysisOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
