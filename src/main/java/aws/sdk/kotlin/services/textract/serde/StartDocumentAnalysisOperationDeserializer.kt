/*
 * Turns a StartDocumentAnalysis HTTP call into a StartDocumentAnalysisResponse. A non-success
 * status goes to throwStartDocumentAnalysisError, which never returns; otherwise the body, if
 * present, is parsed into the builder by deserializeStartDocumentAnalysisOperationBody.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.StartDocumentAnalysisResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StartDocumentAnalysisOperationDeserializer : HttpDeserialize<StartDocumentAnalysisResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : StartDocumentAnalysisResponse {
        val response = call.response
        // Checked before any body parsing, and because the error function returns Nothing, control
        // never falls through to the success path.
        if (!response.status.isSuccess()) { throwStartDocumentAnalysisError(context, call) }
        val builder = StartDocumentAnalysisResponse.Builder()
        val payload = response.body.readAll()
        if (payload != null) {
            deserializeStartDocumentAnalysisOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
