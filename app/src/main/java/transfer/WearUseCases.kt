/*
 * Picks a transport on each call and delegates to it. When the connection state flow currently
 * holds CONNECTED, the HTTP manager sends the files; otherwise the Data Layer sender does. The
 * choice is logged before sending.
 */
package transfer

import android.content.Context
import android.net.Uri
import app.lorvitia.ConnectionState
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import app.wear.HttpTransferManager
import app.wear.TransferChannel
import app.wear.WearApkSender
import app.wear.WearFileSender
import com.selmelia.wearload.InstallResultCoroutine

/**
 * The "smart" transfer: over HTTP while the watch's server is connected, else as a Data Layer asset.
 */
class WearUseCases(
    private val context: Context,
    private val logViewModel: LogViewModel,
    private val connectionManager: InstallResultCoroutine,
    private val httpTransferManager: HttpTransferManager,
    private val dataLayerSender: WearApkSender,
    private val channelSender: WearFileSender
) : TransferChannel {

    override suspend fun sendFiles(files: List<Uri>, fileProcessor: FileProcessor, packageName: String, apkFileUri: Uri?) {
        // The flow's value is read once, so a connection change during the transfer does not
        // switch senders partway through.
        val transfer: TransferChannel =
            if (connectionManager.connectionStateFlow.value == ConnectionState.CONNECTED) httpTransferManager else dataLayerSender
        // Reference equality with httpTransferManager picks the "HTTP" or "Data Layer" label for
        // the smartTransferChoice string.
        logViewModel.addLog(context.getString(StringResIds.smartTransferChoice, if (transfer === httpTransferManager) "HTTP" else "Data Layer"))
        transfer.sendFiles(files, fileProcessor, packageName, apkFileUri)
    }
}
