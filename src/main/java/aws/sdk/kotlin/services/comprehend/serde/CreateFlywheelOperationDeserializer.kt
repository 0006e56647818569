/*
 * Turns an HTTP call into a CreateFlywheelResponse: a non-success status goes to
 * throwCreateFlywheelError, and otherwise the body fills a builder that is then corrected and
 * built.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.CreateFlywheelResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class CreateFlywheelOperationDeserializer : HttpDeserialize<CreateFlywheelResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): CreateFlywheelResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwCreateFlywheelError(context, call)
        val builder = CreateFlywheelResponse.Builder()
        // readAll can yield null, and then no fields are set; the builder is still corrected and
        // built.
        response.body.readAll()?.also { deserializeCreateFlywheelOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
