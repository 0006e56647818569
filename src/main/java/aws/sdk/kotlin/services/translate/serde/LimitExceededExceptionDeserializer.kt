/*
 * Maps an HTTP call to a LimitExceededException: the full body, when there is one, goes to
 * deserializeLimitExceededExceptionError with a new builder, which is then corrected and built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.LimitExceededException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class LimitExceededExceptionDeserializer : HttpDeserialize<LimitExceededException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): LimitExceededException {
        val builder = LimitExceededException.Builder()
        val response = call.response
        response.body.readAll()?.let { deserializeLimitExceededExceptionError(builder, it) }
        // This runs after parsing on every path, including when no body was read.
        builder.correctErrors()
        return builder.build()
    }
}
