/*
 * Turns the HTTP reply to a stop-project-version call into a response object. A failed status goes
 * to throwStopProjectVersionError. A success body is read in full and parsed into a builder, which
 * is then built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.StopProjectVersionResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StopProjectVersionOperationDeserializer : HttpDeserialize<StopProjectVersionResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): StopProjectVersionResponse {
        if (!call.response.status.isSuccess()) {
            throwStopProjectVersionError(context, call)
        }

        val builder = StopProjectVersionResponse.Builder()
        // A null result from readAll skips parsing, so the builder's status stays unset.
        call.response.body.readAll()?.also {
            deserializeStopProjectVersionOperationBody(builder, it)
        }

        builder.correctErrors()

        return builder.build()
    }
}
