/*
 * Listens for Wearable data-layer changes and keeps only changed items on the export path. For
 * each matching item it launches a coroutine on an IO scope that fetches the asset stream and
 * copies it into a WearLoad folder under Downloads. On Q and later it writes through MediaStore;
 * on older releases it writes a plain file. Every outcome is added to the application's shared log
 * view model and shown as a toast posted to the main looper. The scope lives as long as the
 * service and is cancelled in onDestroy.
 */
package com.selmelia.wearload

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import app.lorvitia.StringResIds
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Receives data items from the watch and saves each APK sent on "/apk/export" as a zip file in
 * Downloads.
 */
class DataLayerListenerService : WearableListenerService() {

    /**
     * SupervisorJob means a failed export coroutine does not cancel sibling exports running in the
     * same scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * exportApk runs on IO threads, which have no Looper, so every toast is posted through this
     * main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lazy so the application object is read only on first use, after the service is attached, and
     * not while the service is being constructed.
     */
    private val logViewModel by lazy {
        (application as WearLoadApplication).logViewModel
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    private fun showSuccessToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    private fun showErrorToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        super.onDataChanged(dataEvents)

        // Freeze the events so they stay usable after the buffer is released
        val events = dataEvents.map { it.freeze() }
        // The frozen copies in events do not depend on the buffer, so releasing it here is done
        // before any coroutine reads them.
        dataEvents.release()

        // Each matching event gets its own coroutine, so several exports can run at the same time.
        events.forEach { event ->
            if (event.type == DataEvent.TYPE_CHANGED &&
                event.dataItem.uri.path == "/apk/export") {
                serviceScope.launch {
                    exportApk(event.dataItem)
                }
            }
        }
    }

    private suspend fun exportApk(dataItem: DataItem) {
        val dataMapItem = DataMapItem.fromDataItem(dataItem)
        val dataMap = dataMapItem.dataMap

        val asset = dataMap.getAsset("apk_file")
        val packageName = dataMap.getString("package_name")
        val appLabel = dataMap.getString("app_label")

        // The label is optional, but the asset and the package name are required, and a missing
        // one ends the export before any storage is touched.
        if (asset == null || packageName == null) {
            val errorMsg = getString(StringResIds.missingApkData)
            logViewModel.addLog(getString(StringResIds.logErrorPrefix) + errorMsg)
            mainHandler.post {
                showToast(errorMsg)
            }
            return
        }

        // An empty or missing label falls back to the package name.
        val displayName = appLabel?.takeIf { it.isNotEmpty() } ?: packageName
        // Every character outside letters, digits, dot and hyphen becomes an underscore, so the
        // label "My App 2" becomes "My_App_2" and is saved as "My_App_2.zip".
        val fileName = displayName.replace(Regex("[^a-zA-Z0-9.-]"), "_")

        try {
            // await suspends until the Task completes, and a failed Task throws into the catch
            // below.
            val fdForAsset = Wearable.getDataClient(this@DataLayerListenerService)
                .getFdForAsset(asset)
                .await()

            val inputStream = fdForAsset.inputStream

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = applicationContext.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, "$fileName.zip")
                    put(MediaStore.Downloads.MIME_TYPE, "application/zip")
                    put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + File.separator + "WearLoad"
                    )
                }

                val uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    contentValues
                ) ?: run {
                    val msg = getString(StringResIds.mediaStoreInsertFailed)
                    logViewModel.addLog(getString(StringResIds.logErrorPrefix) + msg)
                    // Throwing here skips the use blocks that would otherwise close the asset
                    // stream, so it is closed explicitly first.
                    inputStream.close()
                    throw Exception(msg)
                }

                val outputStream = resolver.openOutputStream(uri)
                    ?: run {
                        val msg = getString(StringResIds.outputStreamFailed)
                        logViewModel.addLog(getString(StringResIds.logErrorPrefix) + msg)
                        inputStream.close()
                        throw Exception(msg)
                    }

                // The nested use blocks close both streams even when copyTo throws.
                outputStream.use { output ->
                    inputStream.use { input ->
                        input.copyTo(output)
                    }
                }
            } else {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val wearLoadDir = File(downloadsDir, "WearLoad")
                if (!wearLoadDir.exists()) {
                    // The result of mkdirs is not checked; if the folder still does not exist, the
                    // FileOutputStream below throws and the catch reports it.
                    wearLoadDir.mkdirs()
                }

                // On this branch, an existing file with the same name is overwritten.
                val file = File(wearLoadDir, "$fileName.zip")

                FileOutputStream(file).use { output ->
                    inputStream.use { input ->
                        input.copyTo(output)
                    }
                }
            }

            val successMsg = getString(StringResIds.exportSaved, fileName)
            logViewModel.addLog(getString(StringResIds.logSuccessPrefix) + successMsg)
            mainHandler.post {
                showSuccessToast(successMsg)
            }

        } catch (e: Exception) {
            // e.message can be null, and it is passed unchanged into both the toast text and the
            // log entry.
            val errorMsg = getString(StringResIds.exportFailed, e.message)
            logViewModel.addLog(
                getString(StringResIds.logErrorPrefix) + errorMsg +
                getString(StringResIds.errorDetailsStart) + e.message +
                getString(StringResIds.errorDetailsEnd)
            )
            mainHandler.post {
                showErrorToast(errorMsg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope also cancels any export that is still in progress.
        serviceScope.cancel()
    }
}
