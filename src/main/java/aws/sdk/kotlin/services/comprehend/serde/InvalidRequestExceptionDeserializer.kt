/*
 * Produces an InvalidRequestException from an HTTP response: the full body is read, parsed into
 * the exception builder, and the result is built and returned.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.InvalidRequestException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class InvalidRequestExceptionDeserializer : HttpDeserialize<InvalidRequestException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidRequestException {
        val builder = InvalidRequestException.Builder()

        val response = call.response
        // A null body read bypasses the parser, so the returned exception carries no parsed
        // fields.
        response.body.readAll()?.let { deserializeInvalidRequestExceptionError(builder, it) }

        builder.correctErrors()
        return builder.build()
    }
}
