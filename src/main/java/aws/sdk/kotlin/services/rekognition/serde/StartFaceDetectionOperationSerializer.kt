/*
 * Builds the HTTP request for StartFaceDetection as a POST to the root path, with a body produced
 * by serializeStartFaceDetectionOperationBody. The awsJson 1.1 Content-Type is added only when the
 * body is not empty and no Content-Type header has been set.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.StartFaceDetectionRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StartFaceDetectionOperationSerializer : HttpSerialize<StartFaceDetectionRequest> {
    override suspend fun serialize(context: ExecutionContext, input: StartFaceDetectionRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()

        builder.method = HttpMethod.POST
        builder.url {
            path.encoded = "/"
        }
        val payloadBytes = serializeStartFaceDetectionOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payloadBytes)
        // setMissing keeps any Content-Type already present, and an empty body gets no
        // Content-Type at all.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
