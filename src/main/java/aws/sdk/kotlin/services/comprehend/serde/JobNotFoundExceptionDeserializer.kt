/*
 * Converts an HTTP error response into a JobNotFoundException, reading the entire body and letting
 * the error-body parser fill the builder.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.JobNotFoundException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class JobNotFoundExceptionDeserializer : HttpDeserialize<JobNotFoundException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): JobNotFoundException {
        val builder = JobNotFoundException.Builder()

        val response = call.response
        // The body is read in full before parsing; a null result skips the parser entirely.
        response.body.readAll()?.let { deserializeJobNotFoundExceptionError(builder, it) }

        builder.correctErrors()
        return builder.build()
    }
}
