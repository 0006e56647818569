/*
 * Maps the UpdateStreamProcessor HTTP call to a response: a non-success status goes to the error
 * handler, and a success yields an empty response.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.UpdateStreamProcessorResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class UpdateStreamProcessorOperationDeserializer : HttpDeserialize<UpdateStreamProcessorResponse> {

    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): UpdateStreamProcessorResponse {
        // Any non-success status is passed to throwUpdateStreamProcessorError, with the call
        // unchanged.
        return if (!call.response.status.isSuccess()) {
                throwUpdateStreamProcessorError(context, call)
                } else {
                    // On success the response body is never read, so the result only holds what
                    // the builder and correctErrors supply.
                    val builder = UpdateStreamProcessorResponse.Builder()
                    builder.correctErrors()
        builder.build()
    }
    }

}
