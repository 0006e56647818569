/*
 * Turns an UpdateParallelData HTTP response into a response object. A non-success status goes to
 * throwUpdateParallelDataError. Otherwise any body fills a builder, which is then corrected and
 * built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.UpdateParallelDataResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class UpdateParallelDataOperationDeserializer : HttpDeserialize<UpdateParallelDataResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): UpdateParallelDataResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwUpdateParallelDataError(context, call)
        val builder = UpdateParallelDataResponse.Builder()
        // When readAll returns null, body deserialization is skipped and the builder keeps its
        // defaults.
        response.body.readAll()?.also { deserializeUpdateParallelDataOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
