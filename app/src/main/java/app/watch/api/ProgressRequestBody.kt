/*
 * Wraps an OkHttp request body to count upload bytes: writeTo puts a ForwardingSink between the
 * delegate and the network sink. Content type and length pass through unchanged, so the request
 * headers stay the same.
 */
package app.watch.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps [delegate] and reports the number of bytes written so far after each write.
 */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // written is local to writeTo, so if the body is written again the count restarts at zero.
        var written = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                onProgress(written)
            }
        }.buffer()
        delegate.writeTo(countingSink)
        // The buffered wrapper holds the last bytes until it is flushed; without the flush they
        // would not reach the sink and the final count would not be reported.
        countingSink.flush()
    }
}
