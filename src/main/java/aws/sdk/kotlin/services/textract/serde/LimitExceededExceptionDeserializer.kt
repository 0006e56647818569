/*
 * Builds a LimitExceededException from an HTTP response. It reads the full body, lets
 * deserializeLimitExceededExceptionError fill a builder from those bytes, then calls correctErrors
 * and build.
 */
package aws.sdk.kotlin.services.textract.serde

import aws.sdk.kotlin.services.textract.model.LimitExceededException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class LimitExceededExceptionDeserializer : HttpDeserialize<LimitExceededException> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): LimitExceededException {
        val payload = call.response
        val builder = LimitExceededException.Builder()
        // readAll may return null. In that case parsing is skipped and the builder keeps its
        // defaults.
        payload.body.readAll()?.let { deserializeLimitExceededExceptionError(builder, it) }
        // Called after the body is parsed and before build, so build sees its adjustments.
        builder.correctErrors()
        return builder.build()
    }
}
