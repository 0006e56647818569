/*
 * Converts the HTTP call for the create-project operation into a CreateProjectResponse.
 * Non-success statuses are handed to throwCreateProjectError. Otherwise the body is parsed into a
 * builder, which is corrected and built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CreateProjectResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class CreateProjectOperationDeserializer : HttpDeserialize<CreateProjectResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): CreateProjectResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwCreateProjectError(context, call)
        }

        val builder = CreateProjectResponse.Builder()
        // A null body skips parsing, but the builder still goes through correctErrors and build.
        response.body.readAll()?.let { deserializeCreateProjectOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
