/*
 * Turns a finished HTTP call into a DetectProtectiveEquipmentResponse. A non-success status goes
 * to throwDetectProtectiveEquipmentError, which never returns. Otherwise the JSON body fills a
 * builder, which is then corrected and built.
 */
package aws.sdk.kotlin.services.rekognition.serde

import aws.sdk.kotlin.services.rekognition.model.DetectProtectiveEquipmentResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DetectProtectiveEquipmentOperationDeserializer : HttpDeserialize<DetectProtectiveEquipmentResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DetectProtectiveEquipmentResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwDetectProtectiveEquipmentError(context, call)

        val builder = DetectProtectiveEquipmentResponse.Builder()

        // A null body from readAll skips parsing, so the builder fields stay unset before
        // correctErrors runs.
        response.body.readAll()?.let { deserializeDetectProtectiveEquipmentOperationBody(builder, it) }

        builder.correctErrors()
        return builder.build()
    }
}
