/*
 * Reads the HTTP result of describing a text translation job. A non-success status is passed to
 * throwDescribeTextTranslationJobError, which never returns. Otherwise the whole body is read and,
 * if present, parsed into the response builder before it is built.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.DescribeTextTranslationJobResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DescribeTextTranslationJobOperationDeserializer : HttpDeserialize<DescribeTextTranslationJobResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DescribeTextTranslationJobResponse {
        val builder = DescribeTextTranslationJobResponse.Builder()
        if (!call.response.status.isSuccess()) throwDescribeTextTranslationJobError(context, call)

        val payload = call.response.body.readAll()
        // A null body skips parsing, so the builder's fields stay unset when the response is
        // built.
        if (payload != null) {
            deserializeDescribeTextTranslationJobOperationBody(builder, payload)
        }
        builder.correctErrors()
        return builder.build()
    }
}
