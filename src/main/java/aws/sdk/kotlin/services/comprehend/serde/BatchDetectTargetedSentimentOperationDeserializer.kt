/*
 * Turns a BatchDetectTargetedSentiment HTTP response into a response object, sending non-success
 * statuses to the error thrower and parsing the body of successful calls into a builder.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectTargetedSentimentResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class BatchDetectTargetedSentimentOperationDeserializer : HttpDeserialize<BatchDetectTargetedSentimentResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): BatchDetectTargetedSentimentResponse {
        // The thrower returns Nothing, so the lines below run only for success statuses.
        if (!call.response.status.isSuccess()) throwBatchDetectTargetedSentimentError(context, call)

        val builder = BatchDetectTargetedSentimentResponse.Builder()
        
        // A null body skips parsing and leaves the builder's fields unset.
        call.response.body.readAll()?.let { deserializeBatchDetectTargetedSentimentOperationBody(builder, it) }
        
        builder.correctErrors()
        return builder.build()
    }
}
