/*
 * Turns the HTTP reply to a GetLendingAnalysis call into a GetLendingAnalysisResponse: failure
 * statuses go to the error path, which always throws, and a success body is read whole and parsed
 * into a builder.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.GetLendingAnalysisResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetLendingAnalysisOperationDeserializer : HttpDeserialize<GetLendingAnalysisResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetLendingAnalysisResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwGetLendingAnalysisError(context, call)

        val builder = GetLendingAnalysisResponse.Builder()
        val payload = response.body.readAll()
        // A null body leaves every builder field unset before build.
        if (payload != null) {
            deserializeGetLendingAnalysisOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
