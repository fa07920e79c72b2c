/*
 * Turns each ServerEvent collected from a flow into a Server-Sent Events frame and writes it to an
 * output stream. The caller supplies the mutex, so any other writer sharing it cannot split a
 * frame.
 */
package app.sse

import android.util.Log
import com.selmelia.wearload.ServerEvent
import java.io.OutputStream
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

internal class SseEventWriter(
    private val mutex: Mutex,
    private val output: OutputStream
) : FlowCollector<ServerEvent> {

    override suspend fun emit(event: ServerEvent) {
        Log.d("SSE-Collector", "Collected event: $event")

        val eventName = event.eventName
        // Each subtype is encoded with its own serializer, so the JSON holds that subtype's
        // fields.
        val dataJson = when (event) {
            is ServerEvent.InstallStarted -> Json.encodeToString(ServerEvent.InstallStarted.serializer(), event)
            is ServerEvent.InstallFinished -> Json.encodeToString(ServerEvent.InstallFinished.serializer(), event)
            is ServerEvent.AppUninstalled -> Json.encodeToString(ServerEvent.AppUninstalled.serializer(), event)
        }

        if (dataJson.isNotEmpty()) {
            // The blank line ends the frame; the default Json output is a single line, so one data
            // field carries it.
            val sseFormattedEvent = "event: $eventName\ndata: $dataJson\n\n"
            // Shared with the keep-alive writer so chunks never interleave
            mutex.withLock {
                output.write(sseFormattedEvent.toByteArray(Charsets.UTF_8))
                output.flush()
            }
        }
    }
}
