/*
 * Builds a KmsKeyValidationException for an HTTP error response by reading the whole body and
 * passing it to the matching error-body parser.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.KmsKeyValidationException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class KmsKeyValidationExceptionDeserializer : HttpDeserialize<KmsKeyValidationException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): KmsKeyValidationException {
        val builder = KmsKeyValidationException.Builder()

        val response = call.response
        // If readAll returns null, no parsing happens and the builder is built with nothing taken
        // from the body.
        response.body.readAll()?.let { deserializeKmsKeyValidationExceptionError(builder, it) }

        builder.correctErrors()
        return builder.build()
    }
}
