/*
 * Produces a GetTerminologyResponse from an HTTP call: non-success statuses are passed to
 * throwGetTerminologyError, otherwise the JSON body is parsed into a builder that is then
 * corrected and built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.GetTerminologyResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetTerminologyOperationDeserializer : HttpDeserialize<GetTerminologyResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetTerminologyResponse {
        if (!call.response.status.isSuccess()) throwGetTerminologyError(context, call)
        val builder = GetTerminologyResponse.Builder()
        // A null body skips parsing entirely, leaving every field at its builder default before
        // correctErrors runs.
        call.response.body.readAll()?.let { deserializeGetTerminologyOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
