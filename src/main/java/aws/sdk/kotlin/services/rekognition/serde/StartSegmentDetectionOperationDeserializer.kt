/*
 * Converts the HTTP exchange for starting segment detection into a StartSegmentDetectionResponse.
 * A non-success status goes to throwStartSegmentDetectionError, which always throws, so the
 * success path below only runs for successful responses; that path reads the whole body, fills a
 * builder from it, then corrects and builds.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.StartSegmentDetectionResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class StartSegmentDetectionOperationDeserializer : HttpDeserialize<StartSegmentDetectionResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): StartSegmentDetectionResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwStartSegmentDetectionError(context, call)
        }

        val builder = StartSegmentDetectionResponse.Builder()
        val payload = response.body.readAll()
        // When the body yields no bytes, the builder stays empty but is still corrected and built.
        if (payload != null) {
            deserializeStartSegmentDetectionOperationBody(builder, payload)
        }

        builder.correctErrors()
        return builder.build()
    }
}
