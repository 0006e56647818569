/*
 * Builds the HTTP request for DescribeProjectVersions: a POST to the root path whose body holds
 * the bytes from serializeDescribeProjectVersionsOperationBody.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DescribeProjectVersionsRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DescribeProjectVersionsOperationSerializer : HttpSerialize<DescribeProjectVersionsRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DescribeProjectVersionsRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        return builder.apply {
            method = HttpMethod.POST
            url {
                path.encoded = "/"
            }
            body = HttpBody.fromBytes(serializeDescribeProjectVersionsOperationBody(context, input))
            // Content-Type is set only when there is a body, and setMissing leaves alone any value
            // already placed on the headers.
            if (body !is HttpBody.Empty) headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
    }
}
