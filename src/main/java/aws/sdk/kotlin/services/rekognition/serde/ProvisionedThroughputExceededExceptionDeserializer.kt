/*
 * Builds a ProvisionedThroughputExceededException from an HTTP error response. It reads the whole
 * body and passes it to the error-body parser only when the body is present, then finalizes the
 * builder and builds the exception.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.ProvisionedThroughputExceededException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ProvisionedThroughputExceededExceptionDeserializer :
    HttpDeserialize<ProvisionedThroughputExceededException> {

    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ProvisionedThroughputExceededException {
        val response = call.response
        val builder = ProvisionedThroughputExceededException.Builder()
        val payload = response.body.readAll()
        // With no body, parsing is skipped and the exception is built from whatever the builder
        // already holds.
        if (payload != null) {
            deserializeProvisionedThroughputExceededExceptionError(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
