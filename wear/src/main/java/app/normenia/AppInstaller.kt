/*
 * Installs, uninstalls and exports Android packages through the platform PackageInstaller, and
 * receives packages sent over a Wearable Data Layer channel. receiveAndInstall streams a channel
 * into a cache file and hands it to installFromPath, which chooses the split or single install by
 * the file name's extension on a background coroutine and updates TransferProgressHolder. Each
 * install writes APKs into a new session and commits it with a broadcast PendingIntent aimed at
 * InstallResultReceiver, so a true return only means the session was committed; the outcome
 * arrives later in that broadcast. exportAppApks goes the other way, zipping an installed app's
 * base and split APKs into the cache directory.
 */
package app.normenia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.util.Log
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.InstallResultReceiver
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object AppInstaller {
    /**
     * SupervisorJob keeps one failed install coroutine from cancelling the others; the IO
     * dispatcher suits the blocking file and session writes they run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Streams each .apk entry of the archive straight into one session without unpacking to disk
     * first, skipping directories and other files; returns false after abandoning the session on
     * any exception.
     */
    fun installSplitApks(context: Context, zipFile: File): Boolean {
        Log.d("AppManager", "Установка набора APK (Streaming) из архива: ${zipFile.name}")
        val packageInstaller = context.packageManager.packageInstaller
        // -1 marks that no session exists yet, so the catch block abandons only a session that was
        // actually created.
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO)
            sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            session.use {
                ZipInputStream(FileInputStream(zipFile)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // The extension match ignores case, and the directory prefix is dropped,
                        // so "splits/config.arm64.apk" is written as "config.arm64.apk".
                        if (!entry.isDirectory && entry.name.endsWith(".apk", true)) {
                            var entryName = entry.name
                            val separatorIndex = entryName.lastIndexOf('/')
                            if (separatorIndex != -1) entryName = entryName.substring(separatorIndex + 1)

                            // entry.size is -1 when the zip does not record the size up front,
                            // which openWrite accepts as an unknown length.
                            session.openWrite(entryName, 0, entry.size).use { out ->
                                zis.copyTo(out)
                                // fsync runs before the stream closes so the bytes are persisted
                                // before commit.
                                session.fsync(out)
                            }
                            Log.d("AppManager", "Добавлен APK в сессию: $entryName (${entry.size} байт)")
                        }
                        // Closing the entry skips any unread bytes, including entries that were
                        // not APKs, so nextEntry starts at the following header.
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
                val intent = Intent(context, InstallResultReceiver::class.java).apply { action = "com.selmelia.wearload.INSTALL_RESULT" }
                // Using sessionId as request code keeps each session's PendingIntent distinct;
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                // Commit returns at once; the install result is delivered later to
                // InstallResultReceiver.
                session.commit(pendingIntent.intentSender)
            }
            return true
        } catch (e: Exception) {
            Log.e("AppManager", "Ошибка стриминг-установки Split APK", e)
            // A failure while abandoning is swallowed so the method still returns false for the
            // original error.
            if (sessionId != -1) try { packageInstaller.abandonSession(sessionId) } catch (ign: Exception) {}
            return false
        }
    }

    /**
     * Same session flow as the split install, but the whole file is written as the single entry
     * "base.apk" with its exact length.
     */
    fun installSingleApk(context: Context, apkFile: File): Boolean {
        Log.d("AppManager", "Установка одиночного APK: ${apkFile.name}")
        val packageInstaller = context.packageManager.packageInstaller
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO)
            sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            session.use {
                FileInputStream(apkFile).use { input ->
                    session.openWrite("base.apk", 0, apkFile.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val intent = Intent(context, InstallResultReceiver::class.java).apply { action = "com.selmelia.wearload.INSTALL_RESULT" }
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                session.commit(pendingIntent.intentSender)
            }
            return true
        } catch (e: Exception) {
            Log.e("AppManager", "Ошибка сессии установки APK", e)
            if (sessionId != -1) try { packageInstaller.abandonSession(sessionId) } catch (ign: Exception) {}
            return false
        }
    }

        /**
         * Request code packageName.hashCode() gives each package its own PendingIntent, and the
         * package_name extra tells the receiver which package the result is for; true only means
         * the request was handed to the installer.
         */
        fun uninstall(context: Context, packageName: String): Boolean {
         return try {
                                    val intent = Intent(context, InstallResultReceiver::class.java).apply {
                                        action = "com.selmelia.wearload.UNINSTALL_RESULT"
                                        putExtra("package_name", packageName)
                                    }
                                    val pendingIntent = PendingIntent.getBroadcast(
                                        context,
                                        packageName.hashCode(),
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT or
                                                PendingIntent.FLAG_MUTABLE
                                    )

                                    context.packageManager.packageInstaller.uninstall(packageName, pendingIntent.intentSender)
                                    true
                                } catch (e: Exception) {
                                    false
                                }
    }

    // Упаковка ВСЕХ APK в ZIP
    fun exportAppApks(context: Context, packageName: String): File? {
        try {
            val pm = context.packageManager
            // An unknown package throws here and ends in the catch, returning null.
            val appInfo = pm.getApplicationInfo(packageName, 0)

            val sources = mutableListOf<String>()
            sources.add(appInfo.sourceDir) // Основной APK
            // splitSourceDirs is null for an app with no splits, leaving only the base APK.
            appInfo.splitSourceDirs?.let { sources.addAll(it) } // Split APK'и

            val outFile = File(context.cacheDir, "$packageName.zip")
            // A previous export for the same package is replaced rather than appended to.
            if (outFile.exists()) outFile.delete()

            ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile))).use { zos ->
                sources.forEach { path ->
                    val file = File(path)
                    if (file.exists()) {
                        // Entries are flat, named by file name only, such as base.apk; paths that
                        // no longer exist are skipped without error.
                        val entry = ZipEntry(file.name)
                        zos.putNextEntry(entry)
                        FileInputStream(file).use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
            }
            return outFile
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns immediately; the install runs on scope, and a missing file just hides the progress
     * display.
     */
    fun installFromPath(context: Context, path: String, prettyName: String?) {
        val file = File(path)
        val displayName = prettyName ?: file.name
        Log.d("AppManager", "Установка запрошена для файла: $displayName")
        if (!file.exists()) {
            Log.e("AppManager", "Файл не найден: $path")
            scope.launch { TransferProgressHolder.updateTransferState(WearableTransferProgress(isVisible = false)) }
            return
        }
        scope.launch {
            TransferProgressHolder.updateTransferState(WearableTransferProgress(isVisible = true, progress = 0f, message = "Установка: $displayName"))
            // The choice uses displayName, not the path: a channel file is always saved with a
            // .apk suffix, so an incoming "game.apks" still takes the split route.
            val isZip = displayName.endsWith(".zip", true) || displayName.endsWith(".apks", true)
            val success = if (isZip) installSplitApks(context, file) else installSingleApk(context, file)
            // Progress is reset here only on failure; on success the display is left as set above.
            if (success) Log.d("AppManager", "Файл $displayName принят в обработку системой.") else {
                Log.e("AppManager", "Система отклонила файл $displayName или произошла краш.")
                TransferProgressHolder.updateTransferState(WearableTransferProgress(isVisible = false, message = "Ошибка установки"))
            }
        }
    }


    // Прием файла через Wearable Channel
    @Throws(IOException::class)
    suspend fun receiveAndInstall(context: Context, channel: ChannelClient.Channel) {
        // Reads a header (file name, then size) followed by the raw file bytes, saves them to a
        // cache file while reporting progress, then passes the file to installFromPath.
        Log.d("AppManager", "Прием файла через Wear Channel...")

        val channelClient = Wearable.getChannelClient(context)

        // 1. Получаем поток данных из канала
        val stream: InputStream = channelClient.getInputStream(channel).await()

        // The millisecond timestamp keeps separate transfers from writing to the same file.
        val tempFile = File(context.cacheDir, "channel_incoming_${System.currentTimeMillis()}.apk")

        try {
            stream.use {
                // The header is read in DataOutput format: a modified-UTF-8 name, then an 8-byte
                // size; if either read fails, the name falls back to "incoming.apk" and the size
                // to -1.
                val dis = DataInputStream(stream)

                // Читаем имя файла
                val originalName = try { dis.readUTF() } catch (e: Exception) { "incoming.apk" }

                val totalSize = try { dis.readLong() } catch (e: Exception) { -1L }

                FileOutputStream(tempFile).use { fos ->

                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    var totalRead = 0L

                    // Reading the raw stream is fine because DataInputStream keeps no buffer of
                    // its own, so after the header the bytes continue right after the size field.
                    while (stream.read(buffer).also { read = it } != -1) {
                        fos.write(buffer, 0, read)
                        totalRead += read

                        // Progress is reported only for a positive size; for example, 32 MiB
                        // received of 128 MiB gives 0.25, and an unknown size of -1 reports
                        // nothing.
                        if (totalSize > 0) {
                            val p = totalRead.toFloat() / totalSize
                            // Sent once per chunk of up to 64 KiB.
                            TransferProgressHolder.updateTransferState(WearableTransferProgress(isVisible = true, progress = p, message = "Загрузка..."))
                        }
                    }
                }

                Log.d("AppManager", "Файл получен: ${tempFile.length()} байт. Запуск обработки.")

                // 4. Передаем на установку (передаем имя дальше)
                installFromPath(context, tempFile.absolutePath, originalName)
            }

        } catch (e: Exception) {
            Log.e("AppManager", "Ошибка при приеме файла через канал", e)
            // On failure the partial file is removed and the display hidden before the exception
            // reaches the caller.
            tempFile.delete()
            TransferProgressHolder.updateTransferState(WearableTransferProgress(isVisible = false))
            throw e
        }
    }
}
