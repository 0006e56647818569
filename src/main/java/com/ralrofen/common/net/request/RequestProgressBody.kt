package com.ralrofen.common.net.request

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import okio.Sink

/**
 * Wraps a body so every chunk written reports cumulative progress; content type and length come
 * straight from the wrapped body.
 */
class RequestProgressBody(
    private val requestBody: RequestBody,
    val progress: ((uploadedBytes: Long, totalBytes: Long) -> Unit?)? = null
) : RequestBody() {

    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // The counting sink is built on each call, around the sink of that call.
        bufferedSink = getSink(sink).buffer()
        requestBody.writeTo(bufferedSink!!)
        //finish: bufferedSink must be closed or flush data, sink itself needn't flush or close
        bufferedSink?.flush()
    }

    // Counts the written bytes and reports them to progress
    private fun getSink(sink: Sink): Sink = object : ForwardingSink(sink) {
        private var bytesWritten = 0L
        private var totalBytes = 0L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            // contentLength() is read on the first write; while it stays 0 it is read again on
            // each write.
            if (totalBytes == 0L) {
                totalBytes = contentLength()
            }
            bytesWritten += byteCount
            // Reports running totals: writes of 4096 and then 1000 bytes report 4096 and then
            // 5096.
            progress?.invoke(bytesWritten, totalBytes)
        }
    }
}
