/*
 * Streams Server-Sent Events over one HTTP connection by writing the raw response headers itself
 * in send. After an initial connection event, it collects the shared event bus on an IO coroutine
 * while the calling thread writes a comment heartbeat every five seconds. Both writers take one
 * Mutex, so frames never interleave. A write failure ends the loop and cancels the collector.
 */
package app.sse

import android.util.Log
import app.normenia.ServerEventBus
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SseResponse(
    status: NanoHTTPD.Response.IStatus,
    mimeType: String,
    data: InputStream,
    totalBytes: Long
) : NanoHTTPD.Response(status, mimeType, data, totalBytes) {

    public override fun send(
        outputStream: OutputStream
    ) {
        val mutex = Mutex()

        try {
            // Content-Type comes from mimeType; with no Content-Length the body lasts until the
            // connection closes.
            val header = "HTTP/1.1 200 OK\r\nContent-Type: $mimeType\r\nAccess-Control-Allow-Origin: *\r\nCache-Control: no-cache, no-transform, must-revalidate\r\nPragma: no-cache\r\nExpires: 0\r\nConnection: keep-alive\r\nX-Accel-Buffering: no\r\n\r\n"

            outputStream.write(header.toByteArray(Charsets.UTF_8))
            outputStream.flush()
            Log.d("SSE-Collector", "Headers sent. Starting event collection.")

            // Immediate event confirming the connection to the client
            val connectedEvent = "event: connection\ndata: Connection established\n\n"
            outputStream.write(connectedEvent.toByteArray(Charsets.UTF_8))
            outputStream.flush()

            // runBlocking holds this server thread in send for the connection's whole lifetime.
            runBlocking {
                val job = launch(Dispatchers.IO) {
                    ServerEventBus.events.collect(SseEventWriter(mutex, outputStream))
                }

                try {
                    while (isActive) {
                        // If the collector throws, its failure cancels this scope, so delay throws
                        // and the catch ends the loop.
                        delay(5000L)

                        mutex.withLock {
                            val heartbeat = ": keep-alive\n\n"
                            outputStream.write(heartbeat.toByteArray(Charsets.UTF_8))
                            outputStream.flush()
                        }
                    }
                } catch (e: Exception) {
                    Log.i("SSE-Collector", "SSE connection closed (keep-alive loop): ${e.message}")
                } finally {
                    // runBlocking waits for its children, so send cannot return until the
                    // collector is cancelled.
                    job.cancel()
                }
            }
        } catch (e: Exception) {
            Log.w("SSE-Collector", "SSE connection closed: ${e.message}")
        }
    }
}
