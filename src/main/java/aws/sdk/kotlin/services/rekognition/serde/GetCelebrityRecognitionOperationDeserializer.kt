/*
 * Turns the HTTP response of the celebrity-recognition call into a
 * GetCelebrityRecognitionResponse. A non-success status is passed to
 * throwGetCelebrityRecognitionError, and a success body is passed to
 * deserializeGetCelebrityRecognitionOperationBody.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.GetCelebrityRecognitionResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetCelebrityRecognitionOperationDeserializer : HttpDeserialize<GetCelebrityRecognitionResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetCelebrityRecognitionResponse {
        if (!call.response.status.isSuccess()) throwGetCelebrityRecognitionError(context, call)

        val builder = GetCelebrityRecognitionResponse.Builder()
        // When readAll yields null, no fields are parsed, and the builder reaches correctErrors
        // and build untouched.
        call.response.body.readAll()?.let { deserializeGetCelebrityRecognitionOperationBody(builder, it) }

        builder.correctErrors()
        return builder.build()
    }

}
