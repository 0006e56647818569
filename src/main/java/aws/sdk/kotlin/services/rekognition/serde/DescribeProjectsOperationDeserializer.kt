/*
 * Turns a DescribeProjects HTTP response into a DescribeProjectsResponse. Non-success statuses go
 * to throwDescribeProjectsError, which does not return. Otherwise the body is parsed into a
 * builder, which is corrected and then built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DescribeProjectsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DescribeProjectsOperationDeserializer : HttpDeserialize<DescribeProjectsResponse> {

    // The full body has to be read before passing it into the deserializer.
    @Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST", "REDUNDANT_ELSE")
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DescribeProjectsResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwDescribeProjectsError(context, call)

        val builder = DescribeProjectsResponse.Builder()
        // A null result from readAll skips parsing, leaving the builder's fields unset before
        // correctErrors runs.
        response.body.readAll()?.let { deserializeDescribeProjectsOperationBody(builder, it) }

        builder.correctErrors()

        return builder.build()
    }
}
