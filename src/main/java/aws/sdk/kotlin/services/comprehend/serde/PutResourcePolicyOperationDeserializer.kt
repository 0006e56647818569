/*
 * Turns the HTTP reply to a put-resource-policy call into a PutResourcePolicyResponse. A
 * non-success status goes to throwPutResourcePolicyError, which returns Nothing, so the reply body
 * is parsed only on success.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.PutResourcePolicyResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutResourcePolicyOperationDeserializer : HttpDeserialize<PutResourcePolicyResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutResourcePolicyResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwPutResourcePolicyError(context, call)
        }
        val builder = PutResourcePolicyResponse.Builder()
        // A null body skips parsing, but correctErrors and build still run, so an empty success
        // reply still yields a response object.
        response.body.readAll()?.let { deserializePutResourcePolicyOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
