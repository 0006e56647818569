/*
 * Reads the HTTP response for the describe-endpoint call into a DescribeEndpointResponse. A
 * non-success status is passed to the operation's error function before any body parsing.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DescribeEndpointResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

public class DescribeEndpointOperationDeserializer : HttpDeserialize<DescribeEndpointResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DescribeEndpointResponse {
        if (!call.response.status.isSuccess()) throwDescribeEndpointError(context, call)

        val builder = DescribeEndpointResponse.Builder()

        // readAll can yield null, and then the body step is skipped and the builder keeps the
        // values it already had. correctErrors still runs before build.
        call.response.body.readAll()?.let { payload ->
            deserializeDescribeEndpointOperationBody(builder, payload)
        }

        builder.correctErrors()
        return builder.build()
    }
}
