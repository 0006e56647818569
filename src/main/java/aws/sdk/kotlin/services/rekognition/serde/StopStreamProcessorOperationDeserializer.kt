/*
 * Handles the stop-stream-processor reply. A success status yields a response built from an empty
 * builder without reading the body. Any other status is handed to throwStopStreamProcessorError.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.StopStreamProcessorResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StopStreamProcessorOperationDeserializer : HttpDeserialize<StopStreamProcessorResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): StopStreamProcessorResponse {
        if (call.response.status.isSuccess()) {
            val builder = StopStreamProcessorResponse.Builder()

            builder.correctErrors()

            return builder.build()
        }

        // No return follows this call because the function must never return for this method to
        // compile.
        throwStopStreamProcessorError(context, call)
    }
}
