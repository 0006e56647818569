/*
 * Turns the HTTP response of a list-media-analysis-jobs call into a ListMediaAnalysisJobsResponse.
 * It follows the same pattern as ListFaces: a non-success status throws through
 * throwListMediaAnalysisJobsError, and otherwise the body fills the builder before correctErrors
 * and build.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.ListMediaAnalysisJobsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListMediaAnalysisJobsOperationDeserializer : HttpDeserialize<ListMediaAnalysisJobsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListMediaAnalysisJobsResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwListMediaAnalysisJobsError(context, call)
        val builder = ListMediaAnalysisJobsResponse.Builder()
        val payload = response.body.readAll()
        // When the body is null, parsing is skipped and the response is built with no fields set.
        if (payload != null) {
            deserializeListMediaAnalysisJobsOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
