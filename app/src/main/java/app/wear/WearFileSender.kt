/*
 * Streams one APK to the first connected node over a ChannelClient channel on "/apk/install".
 * sendFiles checks the input, looks up nodes and picks the first one. sendToNode holds a partial
 * wake lock and moves to the IO dispatcher. transferFiles then resolves the file, writes a name
 * and length header followed by the raw bytes, and closes the channel. The wake lock is one lazily
 * created field shared across calls, and the cached copy is deleted whether or not the send
 * succeeds.
 */
package app.wear

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Wearable
import java.io.DataOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.Locale

/**
 * 文件通道发送器：使用 ChannelClient 向已连接的节点发送文件。
 */
class WearFileSender(
    private val context: Context,
    private val logViewModel: LogViewModel
) : TransferChannel {
    private val nodeClient = Wearable.getNodeClient(context)
    private val channelClient = Wearable.getChannelClient(context)

    /** 传输期间持有的 partial WakeLock。 */
    private val wakeLock: PowerManager.WakeLock by lazy {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearLoad:FileSender")
    }

    override suspend fun sendFiles(
        files: List<Uri>,
        fileProcessor: FileProcessor,
        packageName: String,
        apkFileUri: Uri?
    ) {
        if (files.isEmpty() && apkFileUri == null) {
            logViewModel.addLog(context.getString(StringResIds.noFilesSelected))
            return
        }

        // 检查连接的节点
        val nodes = nodeClient.connectedNodes.await()
        if (nodes.isEmpty()) {
            logViewModel.addLog(context.getString(StringResIds.noConnectedNodes))
            return
        }

        // Only the first node in the returned list receives the file; any other connected nodes
        // are skipped.
        val firstNode = nodes.first()
        val nodeId = firstNode.id
        logViewModel.addLog(context.getString(StringResIds.connectedToNode, firstNode.displayName, nodeId))

        sendToNode(nodeId, packageName, files, fileProcessor, apkFileUri)
    }

    /**
     * Divides a byte count by 1024 twice. For example, 3,145,728 bytes gives 3.00 MB, and 512,000
     * bytes gives 0.49 MB, so it prints 500 KB; Locale.US keeps the decimal separator a dot.
     */
    private fun formatSize(size: Double): String {
        val kb = size / 1024
        val mb = kb / 1024
        return if (mb >= 1) {
            "%.2f MB".format(Locale.US, mb)
        } else {
            "%.0f KB".format(Locale.US, kb)
        }
    }

    private suspend fun sendToNode(
        nodeId: String,
        packageName: String,
        files: List<Uri>,
        fileProcessor: FileProcessor,
        apkFileUri: Uri?
    ) {
        logViewModel.addLog(context.getString(StringResIds.sendingToNode, nodeId))

        // The isHeld check avoids stacking a second acquire, and the timeout lets the lock lapse
        // even if release is never reached.
        if (!wakeLock.isHeld) {
            wakeLock.acquire(10 * 60 * 1000L) // 最长 10 分钟
        }
        // File resolution and blocking stream writes run on the IO dispatcher, and the finally
        // releases the lock even when the transfer throws.
        withContext(Dispatchers.IO) {
            try {
                transferFiles(
                    channelClient = channelClient,
                    nodeId = nodeId,
                    files = files,
                    fileProcessor = fileProcessor,
                    apkFileUri = apkFileUri,
                )
            } finally {
                if (wakeLock.isHeld) wakeLock.release()
            }
        }
    }

    /**
     * Sends the file over one channel on "/apk/install" as AppInstaller.receiveAndInstall reads it:
     * writeUTF(name), writeLong(size), then the bytes.
     */
    private suspend fun transferFiles(
        channelClient: ChannelClient,
        nodeId: String,
        files: List<Uri>,
        fileProcessor: FileProcessor,
        apkFileUri: Uri?
    ) {
        val apkFile = UriFileCopier.resolveFile(context, files, fileProcessor, apkFileUri)
        try {
            logViewModel.addLog(context.getString(StringResIds.sendingFileWithSize, apkFile.name, formatSize(apkFile.length().toDouble())))
            val channel = channelClient.openChannel(nodeId, "/apk/install").await()
            try {
                // use closes the output stream, which ends the data for the reader, before the
                // channel itself is closed.
                DataOutputStream(channelClient.getOutputStream(channel).await()).use { output ->
                    output.writeUTF(apkFile.name)
                    // writeUTF puts a two-byte length before the name in modified UTF-8, so a name
                    // longer than 65535 encoded bytes throws UTFDataFormatException.
                    output.writeLong(apkFile.length())
                    // Because the length goes first, the receiver knows how many bytes follow.
                    apkFile.inputStream().use { it.copyTo(output) }
                }
                logViewModel.addLog(context.getString(StringResIds.fileSent))
            } finally {
                // Closing in finally releases the channel even when writing fails.
                channelClient.close(channel)
            }
        } finally {
            // Only the copy in the cache is deleted, as in WearApkSender
            if (apkFile.absolutePath.startsWith(context.cacheDir.absolutePath)) apkFile.delete()
        }
    }
}
