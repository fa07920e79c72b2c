package app.lorvitia

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selmelia.wearload.WearLoadApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import settings.SettingsStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WearUpdateState(
    private val context: Context,
    private val scope: CoroutineScope,
    private val wearableConnector: WearableConnector,
    private val appRepository: AppRepository
) {
    var status by mutableStateOf(InstallStatus.CHECKING)

    /**
     * Polls for up to 5 seconds after asking for the companion, every 500 ms, so roughly ten
     * checks. Any non-null companionInfoFlow value counts as installed. Each call starts a new
     * coroutine, so overlapping calls race on status.
     */
    fun checkInstall() {
        scope.launch {
            status = InstallStatus.CHECKING
            wearableConnector.checkCompanion()

            // Give the watch a moment to respond
            val startTime = System.currentTimeMillis()
            val timeout = 5000L // 5 seconds
            while(System.currentTimeMillis() - startTime < timeout) {
                if (wearableConnector.companionInfoFlow.value != null) {
                    status = InstallStatus.INSTALLED
                    return@launch
                }
                delay(500) // Check every half second
            }

            status = InstallStatus.NOT_INSTALLED
        }
    }

    /**
     * Rewrites the bundled APK into filesDir before each send so the transfer reads a real file
     * Uri. IOException is only logged and status is left unchanged.
     */
    fun installApk() {
        scope.launch {
            try {
                val file = File(context.filesDir, "wear-release.apk")
                if (file.exists()) {
                    file.delete()
                }
                // Get the APK file from assets directory
                context.assets.open("wear-release.apk").use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                // Get the file processor and transfer the APK file to the watch
                val wearApplication = context.applicationContext as WearLoadApplication
                val logViewModel = wearApplication.logViewModel
                val fileProcessor = FileProcessor(context, logViewModel)

                // Unknown or unset transfer methods fall back to the smart transfer manager.
                val transferManager = when (SettingsStore.transferMethod.value) {
                    "http" -> wearApplication.httpTransferManager
                    "smart" -> wearApplication.useCases
                    "channel_api" -> wearApplication.channelSender
                    "data_layer" -> wearApplication.dataLayerSender
                    else -> wearApplication.useCases
                }
                transferManager.sendFiles(listOf(Uri.fromFile(file)), fileProcessor, "com.example.wearload")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
