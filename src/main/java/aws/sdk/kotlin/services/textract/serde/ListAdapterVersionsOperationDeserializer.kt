/*
 * Turns a ListAdapterVersions HTTP response into a ListAdapterVersionsResponse. A non-success
 * status is handed to throwListAdapterVersionsError. Otherwise the whole body is read and parsed
 * by deserializeListAdapterVersionsOperationBody into a builder, which is then corrected and
 * built.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.ListAdapterVersionsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListAdapterVersionsOperationDeserializer : HttpDeserialize<ListAdapterVersionsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListAdapterVersionsResponse {
        val payload = call.response
        // The status is checked before the body is read, so a non-success response goes to the
        // error handler with the context and call rather than to the success parser.
        if (!payload.status.isSuccess()) throwListAdapterVersionsError(context, call)
        val builder = ListAdapterVersionsResponse.Builder()
        // A null body skips parsing, leaving the builder with no fields set by this step.
        payload.body.readAll()?.let { deserializeListAdapterVersionsOperationBody(builder, it) }
        // Runs after parsing and before build, so build sees any changes it makes.
        builder.correctErrors()
        return builder.build()
    }
}
