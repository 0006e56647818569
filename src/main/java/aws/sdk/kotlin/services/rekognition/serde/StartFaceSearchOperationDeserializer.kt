/*
 * Reads a StartFaceSearch HTTP response. A non-success status is handed to
 * throwStartFaceSearchError before any builder exists. Otherwise the whole body is read and, if
 * present, parsed into a builder, which is corrected and then built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.StartFaceSearchResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StartFaceSearchOperationDeserializer : HttpDeserialize<StartFaceSearchResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): StartFaceSearchResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwStartFaceSearchError(context, call)
        val builder = StartFaceSearchResponse.Builder()

        val payloadBytes = response.body.readAll()
        // A null body skips parsing, leaving every builder field unset before correctErrors and
        // build run.
        if (payloadBytes != null) {
            deserializeStartFaceSearchOperationBody(builder, payloadBytes)
        }

        builder.correctErrors()

        return builder.build()
    }
}
