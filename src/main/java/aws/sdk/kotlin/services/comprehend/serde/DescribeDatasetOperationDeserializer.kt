/*
 * Turns a DescribeDataset HTTP call into a DescribeDatasetResponse. A non-success status is passed
 * to throwDescribeDatasetError, which returns Nothing and so always throws. A success body is read
 * in full and parsed field by field into a response builder.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DescribeDatasetResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Deserializer for DescribeDataset operation
 */
public class DescribeDatasetOperationDeserializer : HttpDeserialize<DescribeDatasetResponse> {
    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DescribeDatasetResponse {
        if (!call.response.status.isSuccess()) {
            throwDescribeDatasetError(context, call)
        }

        val builder = DescribeDatasetResponse.Builder()
        val payloadBytes = call.response.body.readAll()
        // With no body bytes, parsing is skipped and the response is built from the builder as it
        // stands; correctErrors still runs before build in both cases.
        if (payloadBytes != null) deserializeDescribeDatasetOperationBody(builder, payloadBytes)

        builder.correctErrors()
        return builder.build()
    }
}
