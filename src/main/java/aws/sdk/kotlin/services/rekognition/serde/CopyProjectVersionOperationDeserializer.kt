/*
 * Turns a CopyProjectVersion HTTP response into a CopyProjectVersionResponse: a non-success status
 * goes to throwCopyProjectVersionError, which always throws, while a success body is parsed into a
 * builder by deserializeCopyProjectVersionOperationBody.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.CopyProjectVersionResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

public class CopyProjectVersionOperationDeserializer : HttpDeserialize<CopyProjectVersionResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): CopyProjectVersionResponse {
        val response = call.response
        // throwCopyProjectVersionError returns Nothing, so nothing below runs for a failed status.
        if (!response.status.isSuccess()) throwCopyProjectVersionError(context, call)

        val builder = CopyProjectVersionResponse.Builder()
        // readAll can yield null; then no field is parsed and the builder keeps its defaults
        // through correctErrors and build.
        response.body.readAll()?.let { deserializeCopyProjectVersionOperationBody(builder, it) }
        builder.correctErrors()

        return builder.build()
    }
}
