/*
 * Reads a ListLanguages HTTP response into a ListLanguagesResponse. Status is checked first, so
 * error responses are passed to throwListLanguagesError before the body is read, and success
 * bodies are parsed into a builder by deserializeListLanguagesOperationBody.
 */
package aws.sdk.kotlin.services.translate.serde

import aws.sdk.kotlin.services.translate.model.ListLanguagesResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListLanguagesOperationDeserializer : HttpDeserialize<ListLanguagesResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListLanguagesResponse {
        val response = call.response
        // The body is still unread here, so the error handler gets the call with its body intact.
        if (!response.status.isSuccess()) throwListLanguagesError(context, call)

        val builder = ListLanguagesResponse.Builder()

        // A null body leaves the builder unfilled, but a response is still built.
        response.body.readAll()?.let { deserializeListLanguagesOperationBody(builder, it) }
        builder.correctErrors()
        return builder.build()
    }
}
