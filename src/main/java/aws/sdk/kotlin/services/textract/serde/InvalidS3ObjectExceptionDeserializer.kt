/*
 * Builds an InvalidS3ObjectException from an HTTP response. It reads the entire body and passes it
 * to deserializeInvalidS3ObjectExceptionError to fill a builder. It then calls correctErrors and
 * build.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.InvalidS3ObjectException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvalidS3ObjectExceptionDeserializer : HttpDeserialize<InvalidS3ObjectException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvalidS3ObjectException {
        val payload = call.response
        val builder = InvalidS3ObjectException.Builder()
        // A null body skips the parse step, and the exception is built from an untouched builder.
        payload.body.readAll()?.let { deserializeInvalidS3ObjectExceptionError(builder, it) }
        // Placed between parsing and build, so build works on the adjusted builder.
        builder.correctErrors()
        return builder.build()
    }
}
