/*
 * Turns the HTTP call for the create-face-liveness-session operation into its response object. A
 * non-success status goes to throwCreateFaceLivenessSessionError, whose Nothing return type means
 * it always throws. Otherwise the body is parsed into a builder, which is then corrected and
 * built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CreateFaceLivenessSessionResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class CreateFaceLivenessSessionOperationDeserializer : HttpDeserialize<CreateFaceLivenessSessionResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): CreateFaceLivenessSessionResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwCreateFaceLivenessSessionError(context, call)
        }

        val builder = CreateFaceLivenessSessionResponse.Builder()
        // When readAll yields null, parsing is skipped, and the builder reaches correctErrors with
        // no fields set.
        response.body.readAll()?.let { deserializeCreateFaceLivenessSessionOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
