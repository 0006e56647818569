/*
 * Builds an InvalidParameterValueException from an HTTP call: the response body is read in full,
 * parsed into a fresh builder by deserializeInvalidParameterValueExceptionError, then finished by
 * correctErrors and build.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.InvalidParameterValueException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvalidParameterValueExceptionDeserializer : HttpDeserialize<InvalidParameterValueException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidParameterValueException {
        val builder = InvalidParameterValueException.Builder()
        val response = call.response
        response.body.readAll()?.let { deserializeInvalidParameterValueExceptionError(builder, it) }
        // correctErrors runs whether or not a body was parsed, so it must come after the parsing
        // step and before build.
        builder.correctErrors()
        return builder.build()
    }
}
