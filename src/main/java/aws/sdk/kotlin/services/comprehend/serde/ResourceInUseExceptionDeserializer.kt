/*
 * Builds a ResourceInUseException from an HTTP reply without checking its status. The body is
 * parsed only when readAll returns bytes, and correctErrors runs before build.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.ResourceInUseException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ResourceInUseExceptionDeserializer : HttpDeserialize<ResourceInUseException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ResourceInUseException {
        val response = call.response
        val builder = ResourceInUseException.Builder()
        // With a null body the builder stays unfilled, yet an exception object is still returned.
        response.body.readAll()?.let { deserializeResourceInUseExceptionError(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
