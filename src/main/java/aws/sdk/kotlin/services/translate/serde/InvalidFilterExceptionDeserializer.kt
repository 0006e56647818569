/*
 * Turns a failed HTTP call into an InvalidFilterException by passing any body bytes, with a new
 * builder, to deserializeInvalidFilterExceptionError and then building the result.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.InvalidFilterException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvalidFilterExceptionDeserializer : HttpDeserialize<InvalidFilterException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidFilterException {
        val builder = InvalidFilterException.Builder()
        val response = call.response
        // If readAll yields null, parsing is skipped, but an exception is still returned from the
        // untouched builder.
        response.body.readAll()?.let { deserializeInvalidFilterExceptionError(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
