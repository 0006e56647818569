/*
 * Builds an InvalidParameterException from an HTTP response. It reads the whole response body and
 * passes the bytes to deserializeInvalidParameterExceptionError, which fills the builder. It then
 * calls correctErrors and builds the exception.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.InvalidParameterException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvalidParameterExceptionDeserializer : HttpDeserialize<InvalidParameterException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidParameterException {
        val payload = call.response
        val builder = InvalidParameterException.Builder()
        // If readAll returns null, no parsing is done and the builder keeps only its defaults.
        payload.body.readAll()?.let { deserializeInvalidParameterExceptionError(builder, it) }
        // Runs after parsing and before build, so build sees any changes it makes.
        builder.correctErrors()
        return builder.build()
    }
}
