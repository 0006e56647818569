/*
 * Turns a BatchDetectKeyPhrases HTTP call into a response object. Non-success statuses go to
 * throwBatchDetectKeyPhrasesError, which never returns, and success bodies are read in full and
 * parsed into a builder.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectKeyPhrasesResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class BatchDetectKeyPhrasesOperationDeserializer : HttpDeserialize<BatchDetectKeyPhrasesResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): BatchDetectKeyPhrasesResponse {
        if (!call.response.status.isSuccess()) {
            throwBatchDetectKeyPhrasesError(context, call)
        }

        val builder = BatchDetectKeyPhrasesResponse.Builder()
        val payload = call.response.body.readAll()
        // A null body skips parsing and leaves the builder's fields unset before correctErrors and
        // build run.
        if (payload != null) {
            deserializeBatchDetectKeyPhrasesOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
