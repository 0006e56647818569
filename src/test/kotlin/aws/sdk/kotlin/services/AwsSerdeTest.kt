/*
 * Exercises the generated request serializers and response deserializers of four AWS services
 * without a network. send runs a serializer plus the awsJson 1.1 protocol step, checks for a POST
 * to / with the Content-Type and X-Amz-Target headers, and returns the body text that each test
 * compares exactly. receive hands a canned response to a deserializer. receiveError feeds a 400
 * carrying a __type code and expects the service's matching typed exception with that code and
 * message. Each test pairs one operation's serializer with a deserializer, sometimes of another
 * operation of the same service.
 */
package aws.sdk.kotlin.services

import aws.sdk.kotlin.services.comprehend.model.BatchDetectSyntaxRequest
import aws.sdk.kotlin.services.comprehend.model.SyntaxLanguageCode
import aws.sdk.kotlin.services.comprehend.serde.BatchDetectSyntaxOperationSerializer
import aws.sdk.kotlin.services.comprehend.serde.PutResourcePolicyOperationDeserializer
import aws.sdk.kotlin.services.rekognition.model.InvalidParameterException
import aws.sdk.kotlin.services.rekognition.model.ListFacesRequest
import aws.sdk.kotlin.services.rekognition.serde.ListFacesOperationDeserializer
import aws.sdk.kotlin.services.rekognition.serde.ListFacesOperationSerializer
import aws.sdk.kotlin.services.textract.model.AnalyzeExpenseRequest
import aws.sdk.kotlin.services.textract.model.Document
import aws.sdk.kotlin.services.textract.model.S3Object
import aws.sdk.kotlin.services.textract.model.UnsupportedDocumentException
import aws.sdk.kotlin.services.textract.serde.AnalyzeExpenseOperationDeserializer
import aws.sdk.kotlin.services.textract.serde.AnalyzeExpenseOperationSerializer
import aws.sdk.kotlin.services.translate.model.UntagResourceRequest
import aws.sdk.kotlin.services.translate.serde.DeleteTerminologyOperationDeserializer
import aws.sdk.kotlin.services.translate.serde.UntagResourceOperationSerializer
import aws.sdk.kotlin.runtime.AwsServiceException
import aws.smithy.kotlin.runtime.awsprotocol.json.AwsJsonProtocol
import aws.smithy.kotlin.runtime.client.SdkClientOption
import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.operation.OperationRequest
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.response.HttpResponse
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import aws.sdk.kotlin.services.comprehend.model.ResourceNotFoundException as ComprehendNotFound
import aws.sdk.kotlin.services.translate.model.ResourceNotFoundException as TranslateNotFound

/** The AWS serde, driven as an SDK operation drives it: no network, the smithy runtime's own HTTP types. */
class AwsSerdeTest {

    /**
     * Only this context carries the operation name, and the X-Amz-Target check below expects it
     * joined to the service as service.operation.
     */
    private fun context(operation: String) = ExecutionContext.build { attributes[SdkClientOption.OperationName] = operation }

    /** Serializes [input], then adds the awsJson 1.1 protocol headers as the SDK client does; returns headers and body. */
    private fun <T> send(serializer: HttpSerialize<T>, service: String, operation: String, input: T): Pair<HttpRequestBuilder, String> = runBlocking {
        val ctx = context(operation)
        val builder = serializer.serialize(ctx, input)
        AwsJsonProtocol(service, "1.1").modifyRequest(OperationRequest(ctx, builder))
        assertEquals("POST", builder.method.name)
        assertEquals("/", builder.url.path)
        assertEquals("application/x-amz-json-1.1", builder.headers["Content-Type"])
        assertEquals("$service.$operation", builder.headers["X-Amz-Target"])
        // The !! turns a request without a body into a test failure; decodeToString yields the
        // exact JSON text the tests compare.
        builder to builder.body.readAll()!!.decodeToString()
    }

    private fun <T> receive(deserializer: HttpDeserialize<T>, status: HttpStatusCode, json: String): T = runBlocking {
        // With Headers.Empty, the error code can only come from the body's __type field, not from
        // a header.
        val response = HttpResponse(status, Headers.Empty, HttpBody.fromBytes(json.encodeToByteArray()))
        // The paired request is empty; the deserializers read only the response here.
        deserializer.deserialize(context("test"), HttpCall(HttpRequestBuilder().build(), response))
    }

    /**
     * Reified E lets the is-check and the message name the expected class. Catching the common
     * AwsServiceException means a wrong subtype still reaches that assertion with a readable
     * message instead of escaping.
     */
    private inline fun <reified E : AwsServiceException> receiveError(deserializer: HttpDeserialize<*>, code: String): E {
        try {
            // The Message field is expected back as the exception's message: code
            // InvalidParameterException gives "refused: InvalidParameterException".
            receive(deserializer, HttpStatusCode.BadRequest, """{"__type":"$code","Message":"refused: $code"}""")
        } catch (e: AwsServiceException) {
            assertTrue("${e::class.simpleName} is no ${E::class.simpleName}", e is E)
            assertEquals(code, e.sdkErrorMetadata.errorCode)
            assertEquals("refused: $code", e.message)
            return e as E
        }
        // fail throws, but Kotlin sees it as returning Unit, so the throw gives the function the
        // E-typed end it needs.
        fail("no exception for $code")
        throw AssertionError()
    }

    @Test
    fun translateSerde() {
        val (_, body) = send(UntagResourceOperationSerializer(), "AWSShineFrontendService_20170701", "UntagResource",
            UntagResourceRequest { resourceArn = "arn:aws:translate:eu-west-1:1:terminology/t1"; tagKeys = listOf("team", "cost") })
        // The expected text fixes key order and spacing, so the serializer must emit compact JSON
        // with ResourceArn before TagKeys and keep the list order.
        assertEquals("""{"ResourceArn":"arn:aws:translate:eu-west-1:1:terminology/t1","TagKeys":["team","cost"]}""", body)
        // An empty JSON object is enough for a successful DeleteTerminology response; the result
        // is not checked.
        receive(DeleteTerminologyOperationDeserializer(), HttpStatusCode.OK, "{}")
        receiveError<TranslateNotFound>(DeleteTerminologyOperationDeserializer(), "ResourceNotFoundException")
    }

    @Test
    fun comprehendSerde() {
        val (_, body) = send(BatchDetectSyntaxOperationSerializer(), "Comprehend_20171127", "BatchDetectSyntax",
            BatchDetectSyntaxRequest { languageCode = SyntaxLanguageCode.En; textList = listOf("Hello world") })
        // The enum value En is written as its wire string en.
        assertEquals("""{"LanguageCode":"en","TextList":["Hello world"]}""", body)
        // The unknown Other field is skipped rather than failing the parse.
        val ok = receive(PutResourcePolicyOperationDeserializer(), HttpStatusCode.OK, """{"PolicyRevisionId":"rev-2","Other":1}""")
        assertEquals("rev-2", ok.policyRevisionId)
        receiveError<ComprehendNotFound>(PutResourcePolicyOperationDeserializer(), "ResourceNotFoundException")
    }

    @Test
    fun rekognitionSerde() {
        val (_, body) = send(ListFacesOperationSerializer(), "RekognitionService", "ListFaces",
            ListFacesRequest { collectionId = "members"; maxResults = 2 })
        // maxResults 2 is written as a JSON number, not a string.
        assertEquals("""{"CollectionId":"members","MaxResults":2}""", body)
        val ok = receive(ListFacesOperationDeserializer(), HttpStatusCode.OK,
            """{"FaceModelVersion":"7.0","Faces":[{"FaceId":"f1","Confidence":99.5},null,{"FaceId":"f2"}],"NextToken":"n2"}""")
        // The null entry in Faces is dropped, leaving f1 and f2 in their original order.
        assertEquals(listOf("f1", "f2"), ok.faces!!.map { it.faceId })
        assertEquals("n2", ok.nextToken)
        receiveError<InvalidParameterException>(ListFacesOperationDeserializer(), "InvalidParameterException")
    }

    @Test
    fun textractSerde() {
        val (_, body) = send(AnalyzeExpenseOperationSerializer(), "Textract", "AnalyzeExpense",
            AnalyzeExpenseRequest { document = Document { s3Object = S3Object { bucket = "receipts"; name = "r1.png" } } })
        // Nested builders become nested JSON objects, and Document members that were never set are
        // not written.
        assertEquals("""{"Document":{"S3Object":{"Bucket":"receipts","Name":"r1.png"}}}""", body)
        val ok = receive(AnalyzeExpenseOperationDeserializer(), HttpStatusCode.OK,
            """{"DocumentMetadata":{"Pages":2},"ExpenseDocuments":[{"ExpenseIndex":1},{"ExpenseIndex":2}]}""")
        assertEquals(2, ok.documentMetadata!!.pages)
        assertEquals(listOf(1, 2), ok.expenseDocuments!!.map { it.expenseIndex })
        receiveError<UnsupportedDocumentException>(AnalyzeExpenseOperationDeserializer(), "UnsupportedDocumentException")
    }
}
