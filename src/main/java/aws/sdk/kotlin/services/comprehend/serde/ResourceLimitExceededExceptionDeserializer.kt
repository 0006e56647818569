/*
 * Builds a ResourceLimitExceededException from an HTTP reply without checking its status. It
 * parses the body only when readAll returns bytes, then runs correctErrors and build.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ResourceLimitExceededException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ResourceLimitExceededExceptionDeserializer : HttpDeserialize<ResourceLimitExceededException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ResourceLimitExceededException {
        val response = call.response
        val builder = ResourceLimitExceededException.Builder()
        // A null body skips deserializeResourceLimitExceededExceptionError, but an exception is
        // still built and returned.
        response.body.readAll()?.let { deserializeResourceLimitExceededExceptionError(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
