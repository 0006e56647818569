/*
 * Produces an InvalidRequestException from an HTTP call by reading the whole body and letting
 * deserializeInvalidRequestExceptionError fill a new builder before it is corrected and built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.InvalidRequestException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvalidRequestExceptionDeserializer : HttpDeserialize<InvalidRequestException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidRequestException {
        val builder = InvalidRequestException.Builder()
        val response = call.response
        // A null result from readAll skips parsing, and the exception is still built from an empty
        // builder.
        response.body.readAll()?.let { deserializeInvalidRequestExceptionError(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
