/*
 * Turns a PutProjectPolicy HTTP call into a PutProjectPolicyResponse when the status is a success.
 * For any other status it hands the call to throwPutProjectPolicyError, which never returns.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.PutProjectPolicyResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutProjectPolicyOperationDeserializer : HttpDeserialize<PutProjectPolicyResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutProjectPolicyResponse {
        val response = call.response
        if (response.status.isSuccess()) {
            val builder = PutProjectPolicyResponse.Builder()
            val payload = response.body.readAll()
            // A missing body leaves the builder's fields as they were instead of failing.
            if (payload != null) {
                deserializePutProjectPolicyOperationBody(builder, payload)
            }
            builder.correctErrors()
            return builder.build()
        } else {
            // throwPutProjectPolicyError returns Nothing, so this branch satisfies the function's
            // return type without producing a value.
            throwPutProjectPolicyError(context, call)
        }
    }
}
