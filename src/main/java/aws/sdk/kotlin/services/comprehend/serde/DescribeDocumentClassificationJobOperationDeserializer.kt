/*
 * Turns a DescribeDocumentClassificationJob HTTP call into its response object, following the same
 * two paths as the other operation deserializers. A non-success status goes to
 * throwDescribeDocumentClassificationJobError, which throws. Otherwise the whole body is read and
 * parsed into a builder, which is then corrected and built.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DescribeDocumentClassificationJobResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Deserializer for DescribeDocumentClassificationJob operation
 */
public class DescribeDocumentClassificationJobOperationDeserializer : HttpDeserialize<DescribeDocumentClassificationJobResponse> {
    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DescribeDocumentClassificationJobResponse {
        if (!call.response.status.isSuccess()) {
            throwDescribeDocumentClassificationJobError(context, call)
        }

        val builder = DescribeDocumentClassificationJobResponse.Builder()
        val payloadBytes = call.response.body.readAll()
        // A null body leaves the builder unfilled, so the returned response holds only what
        // correctErrors sets.
        if (payloadBytes != null) deserializeDescribeDocumentClassificationJobOperationBody(builder, payloadBytes)

        builder.correctErrors()
        return builder.build()
    }
}
