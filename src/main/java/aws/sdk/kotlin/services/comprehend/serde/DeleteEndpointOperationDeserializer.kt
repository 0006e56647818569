/*
 * Converts a DeleteEndpoint HTTP response into a DeleteEndpointResponse, handing any non-success
 * status to throwDeleteEndpointError, which never returns.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DeleteEndpointResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteEndpointOperationDeserializer : HttpDeserialize<DeleteEndpointResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteEndpointResponse {
        if (!call.response.status.isSuccess()) throwDeleteEndpointError(context, call)
        // On success no fields are read from the body; the response comes from an empty builder
        // after correctErrors.
        val builder = DeleteEndpointResponse.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
