/*
 * Reads the HTTP result of deleting a terminology. Any non-success status goes to
 * throwDeleteTerminologyError, and on success no body is read before the response is built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.DeleteTerminologyResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteTerminologyOperationDeserializer : HttpDeserialize<DeleteTerminologyResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteTerminologyResponse {
        val builder = DeleteTerminologyResponse.Builder()
        // throwDeleteTerminologyError returns Nothing, so the builder is used only after a success
        // status.
        if (!call.response.status.isSuccess()) throwDeleteTerminologyError(context, call)

        builder.correctErrors()
        return builder.build()
    }
}
