/*
 * Turns the HTTP response of the celebrity-info call into a GetCelebrityInfoResponse. A
 * non-success status goes to throwGetCelebrityInfoError, which never returns. A success body is
 * read whole and handed to deserializeGetCelebrityInfoOperationBody to fill a builder.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.GetCelebrityInfoResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetCelebrityInfoOperationDeserializer : HttpDeserialize<GetCelebrityInfoResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetCelebrityInfoResponse {
        if (!call.response.status.isSuccess()) throwGetCelebrityInfoError(context, call)

        val builder = GetCelebrityInfoResponse.Builder()
        // A null body skips parsing, so the response is built from an untouched builder.
        call.response.body.readAll()?.let { deserializeGetCelebrityInfoOperationBody(builder, it) }

        builder.correctErrors()
        return builder.build()
    }

}
