/*
 * Builds the HTTP request for Comprehend BatchDetectSyntax: a POST to the root path whose body is
 * a JSON object with the request's LanguageCode and TextList. The serializer class sets the
 * method, path, body and content type, while the body function does the JSON encoding on its own
 * and returns the finished bytes.
 */
package aws.sdk.kotlin.services.comprehend.serde

import aws.sdk.kotlin.services.comprehend.model.BatchDetectSyntaxRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.json.JsonSerializer
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal class BatchDetectSyntaxOperationSerializer : HttpSerialize<BatchDetectSyntaxRequest> {
    override suspend fun serialize(context: ExecutionContext, input: BatchDetectSyntaxRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            path = "/"
        }

        val payload = serializeBatchDetectSyntaxOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)
        if (builder.body !is HttpBody.Empty) {
            // setMissing leaves a Content-Type already present on the builder in place, and the
            // header is only considered when the body is not empty.
            builder.headers.setMissing("Content-Type", "application/x-amz-json-1.1")
        }
        return builder
    }
}

internal fun serializeBatchDetectSyntaxOperationBody(context: ExecutionContext, input: BatchDetectSyntaxRequest): ByteArray {
    val serializer = JsonSerializer()

    val LanguageCodeDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("LanguageCode"))
    val TextListDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("TextList"))
    val requestBodyDescriptor = SdkObjectDescriptor.build {
        field(LanguageCodeDescriptor)
        field(TextListDescriptor)
    }
    serializer.serializeStruct(requestBodyDescriptor) {
        // Null members are left out of the JSON entirely rather than written as null; the enum is
        // written as its string value.
        input.languageCode?.let { field(LanguageCodeDescriptor, it.value) }
        input.textList?.let { listField(TextListDescriptor) {
            // Each text is written as one JSON string, in the order the list holds them.
            for(el0 in it) {
                serializeString(el0)
            }
            }
        }
    }
    return serializer.toByteArray()
}
