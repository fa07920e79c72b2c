/*
 * Backs the app screens with a view model that sends files to a watch, lists, deletes and
 * downloads its apps, and keeps the app list fresh. Two coroutines started at construction watch
 * the connection state and server events, and each successful connect, finished install or
 * successful uninstall triggers refreshAll. Delete and download take an HTTP path through
 * watchApiService only while the connection state is CONNECTED, and otherwise hand off to
 * wearableConnector. Progress and results go to the shared LogViewModel owned by the application
 * object.
 */
package com.selmelia.wearload

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.watch.api.WatchApiService
import app.wear.TransferChannel
import app.lorvitia.AppRepository
import app.lorvitia.ConnectionState
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import app.lorvitia.WearableConnector
import settings.SettingsStore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppInstallCoroutine(
    application: Application,
    private val repository: AppRepository,
    private val watchConnectionRepository: InstallResultCoroutine,
    private val watchApiService: WatchApiService,
    private val wearableConnector: WearableConnector
) :
    AndroidViewModel(application) {
    /**
     * Resolved on first use by casting the application to WearLoadApplication, so constructing
     * this with any other Application type fails only when logging is first needed.
     */
    private val logViewModel: LogViewModel by lazy { (application as WearLoadApplication).logViewModel }

    private val tag = "MainViewModel"


    /**
     * Keeps collecting the repository for 5 seconds after the last subscriber leaves and starts as
     * an empty list, so apps.value can be empty before any screen has collected it.
     */
    val apps: StateFlow<List<AppInfoEntity>> = repository.appInfos
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        viewModelScope.launch {
            // Each emission of CONNECTED triggers a refresh, so a reconnect reloads the app list
            // without the user asking.
            watchConnectionRepository.connectionStateFlow.collect { state ->
                when (state) {
                    ConnectionState.CONNECTED -> {
                        refreshAll()

                    }

                    ConnectionState.DISCONNECTED -> {
                        Log.d(tag, "Connection lost.")
                    }

                    else -> {}
                }
            }
        }
        viewModelScope.launch {
            watchConnectionRepository.events.collect { event ->
                when (event) {
                    is ServerEvent.InstallStarted -> {
                        Log.d(tag, "Install started: ${event.fileName}")

                    }

                    is ServerEvent.InstallFinished -> {
                        Log.d(tag, "Install finished: ${event.success}, ${event.message}")
                        refreshAll()
                    }

                    is ServerEvent.AppUninstalled -> {
                        Log.d(tag, "App uninstalled: ${event.packageName}")
                        // A failed uninstall leaves the list as it is, while a finished install
                        // refreshes whether or not it succeeded.
                        if (event.success) {
                            refreshAll()
                        }
                    }
                }
            }
        }

    }


    /**
     * Runs in viewModelScope, so a transfer still in progress is cancelled when the view model is
     * cleared.
     */
    fun installApps(uris: List<Uri>, packageName: String?, sourceUri: Uri?) {
        viewModelScope.launch {
            val context: Context = getApplication<Application>().applicationContext
            val application = getApplication<WearLoadApplication>()
            val fileProcessor = FileProcessor(context, logViewModel)

            // The transfer method setting picks the channel, and any unknown value falls back to
            // the same useCases channel as "smart".
            val transfer: TransferChannel = when (
                SettingsStore.transferMethod.value
            ) {
                "http" -> application.httpTransferManager
                "smart" -> application.useCases
                "data_layer" -> application.dataLayerSender
                "channel_api" -> application.channelSender
                else -> application.useCases
            }

            // Only the "http" method may run without a package name, and for it a null is passed
            // on as an empty string.
            if (packageName == null && SettingsStore.transferMethod.value != "http") {
                logViewModel.addLog(context.getString(StringResIds.packageNameMissing))
                return@launch
            }

            try {
                // Any exception from the channel is logged with its message instead of reaching
                // the caller.
                transfer.sendFiles(uris, fileProcessor, packageName ?: "", sourceUri)
            } catch (e: Exception) {
                logViewModel.addLog(context.getString(StringResIds.transferError, e.message))
            }
        }
    }

    /**
     * force is passed straight to requestAppList, and the default false is what the event handlers
     * in init use.
     */
    fun refreshAll(force: Boolean = false) {
        viewModelScope.launch() {
            wearableConnector.requestAppList(force)
        }
    }

    fun setForceSync(force: Boolean) {
        viewModelScope.launch() {
            wearableConnector.isForceSync = force
        }
    }

    /**
     * Chooses the route from the connection state at call time: while not CONNECTED it delegates
     * to wearableConnector and does no refresh here, and over HTTP it refreshes only on success.
     */
    fun deleteApp(packageName: String) {
        viewModelScope.launch {
            if (watchConnectionRepository.connectionStateFlow.value != ConnectionState.CONNECTED) {
                wearableConnector.deleteApp(packageName)
                return@launch
            }

            Log.d(tag, "Deleting app $packageName via HTTP.")
            val success = watchApiService.deleteApp(packageName)
            if (success) {
                Log.d(tag, "App $packageName deleted successfully via HTTP.")
                refreshAll()
            } else {
                Log.d(tag, "Failed to delete app $packageName via HTTP.")
            }
        }
    }

    fun downloadApp(packageName: String, destinationFile: File) {

        viewModelScope.launch {
            // While not CONNECTED this only asks the connector for the APK, and no file, progress
            // or log entry is produced here.
            if (watchConnectionRepository.connectionStateFlow.value != ConnectionState.CONNECTED) {
                wearableConnector.requestApk(packageName)
                return@launch
            }
            logViewModel.addLog("Start downloading " + packageName)

            val appInfo =
                apps.value.find { it.packageName == packageName }
            // Falls back to the package name when the app is missing from apps.value, for example
            // because the list has not loaded yet.
            val label = appInfo?.label ?: packageName
            // Each character other than Latin or Cyrillic letters, digits, dots and hyphens
            // becomes an underscore, so "My App!" turns into "My_App_".
            val sanitizedLabel = label.replace(Regex("[^a-zA-Zа-яА-ЯёЁ0-9.-]"), "_")

            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            var targetDir = File(publicDownloads, "WearLoad")

            // WRITE_EXTERNAL_STORAGE is checked only up to Android 10, and newer versions are
            // treated as allowed.
            val hasPermission = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                ContextCompat.checkSelfPermission(getApplication<Application>().applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }

            // Without permission, or when the public folder neither exists nor can be created, the
            // file goes to the app's own external Downloads folder.
            if (!hasPermission || (!targetDir.exists() && !targetDir.mkdirs())) {

                 Log.w(tag, "Public directory inaccessible (Permission: $hasPermission). Falling back to internal app directory.")
                 targetDir = File(getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "WearLoad")
                 targetDir.mkdirs()
            }

            // The result is always named with a .zip extension, and a file of the same name in
            // that folder is the target again.
            val finalDest = File(targetDir, "$sanitizedLabel.zip")

            val result = watchApiService.downloadApp(packageName, finalDest) { progress, speedBps ->
                // Estimate the total size from the bytes written so far and the progress fraction
                val estimatedTotal = if (progress > 0) (finalDest.length() / progress).toLong() else 0L
                // Worked example: 500000 bytes written at progress 0.25 gives an estimate of
                // 2000000, so 1500000 bytes remain; at 100000 bytes per second the ETA is 15
                // seconds, shown as "15s".
                val remainingBytes = if (estimatedTotal > 0) estimatedTotal - finalDest.length() else 0L

                val etaFormatted = formatDuration(
                    (if (speedBps > 0) remainingBytes / speedBps else 0L).toDouble()
                )
                val speedFormatted = formatSize(speedBps.toDouble())
                logViewModel.updateProgress("Скачивание " + label, progress, speedFormatted, etaFormatted, true)
            }
            // A null result counts as failure, and the progress display is hidden in both
            // branches.
            if (result != null) {

                logViewModel.addLog("Скачивание завершено успешно: ${finalDest.name}")
                logViewModel.updateProgress("", 0f, "", "", false)
            } else {
                logViewModel.addLog("Ошибка скачивания $label через HTTP")
                logViewModel.updateProgress("", 0f, "", "", false)
            }
        }
    }

    /**
     * Uses 1024-based units: 1572864 bytes is 1536 KB and prints "1.50 MB", while 512000 bytes
     * prints "500 KB", and anything under 1 MB prints as whole KB.
     */
    fun formatSize(bytes: Double): String {
        val sizeKB = bytes / 1024
        return if (sizeKB / 1024 >= 1) {
            String.format(Locale.US, "%.2f MB", sizeKB / 1024)
        } else {
            String.format(Locale.US, "%.0f KB", sizeKB)
        }
    }

    /**
     * Truncates to whole seconds first, so 125.9 prints "2m 5s" and 42 prints "42s"; hours are
     * never split out, so 3700 prints "61m 40s".
     */
    fun formatDuration(seconds: Double): String {
        val totalSeconds = seconds.toLong()
        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds % 60
        return if (minutes > 0) {
            String.format(Locale.US, "%dm %ds", minutes, remainingSeconds)
        } else {
            String.format(Locale.US, "%ds", remainingSeconds)
        }
    }

}
