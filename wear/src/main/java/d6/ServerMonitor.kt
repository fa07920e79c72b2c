package d6

import android.content.Intent
import android.util.Log
import com.selmelia.wearload.server.ServerService
import java.io.File
import kotlinx.coroutines.delay

/**
 * Starts the server; startServer itself refuses a second start and reports when there is no address.
 */
fun checkServer(service: ServerService) {
    Log.d("ServerMonitor", "Checking server")
    // Each call goes through startServer, so calling this repeatedly while the server runs is
    // harmless.
    ServerService.startServer(service)
}

/**
 * Asks the service for a status report every 30 s while the server runs, so a server that died is
 * checked again and the status shown stays current. Ends when its job is cancelled.
 */
suspend fun monitorServer(service: ServerService) {
    while (true) {
        // The wait comes first, so the first report arrives 30 s after the loop starts.
        // Cancellation takes effect at this delay.
        delay(30_000L)
        service.startService(Intent(service, ServerService::class.java).setAction(ServerService.ACTION_REPORT_STATUS))
    }
}

/**
 * Appends one line "time, file name, original path" to files/received_files.log.
 */
fun recordReceivedFile(service: ServerService, fileName: String, originalPath: String?) {
    // One tab-separated line per file; a null path leaves the third field empty. appendText
    // creates the log on first use.
    File(service.filesDir, "received_files.log").appendText("${System.currentTimeMillis()}\t$fileName\t${originalPath ?: ""}\n")
}
