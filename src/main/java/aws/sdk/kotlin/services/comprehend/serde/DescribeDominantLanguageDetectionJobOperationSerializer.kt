/*
 * Builds the HTTP request for the describe-dominant-language-detection-job call: a POST to the
 * root path whose body holds the bytes returned by the operation's body serializer.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.DescribeDominantLanguageDetectionJobRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

public class DescribeDominantLanguageDetectionJobOperationSerializer : HttpSerialize<DescribeDominantLanguageDetectionJobRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DescribeDominantLanguageDetectionJobRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        // The path is fixed at "/", and nothing from the input goes into the URL.
        builder.url { path.encoded = "/" }
        val payload = serializeDescribeDominantLanguageDetectionJobOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        // The JSON Content-Type is added only when there is a body, and setMissing keeps any
        // Content-Type already set on the builder.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}
