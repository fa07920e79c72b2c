/*
 * Sends one APK to the watch as an Asset inside a Wearable data item at path "/apk/install",
 * logging each step through the log view model. sendFiles checks that there is input and a
 * connected node, then resolves a local File through UriFileCopier. It fills a data map with the
 * package name, a timestamp, the asset, and the file's name and size, then awaits putDataItem. A
 * copy in the cache directory is deleted only after a successful put.
 */
package app.wear

import android.content.Context
import android.net.Uri
import app.lorvitia.ColorResIds
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/**
 * Asset 通道发送器：使用 DataClient 的 Asset API 发送 APK。
 */
class WearApkSender(
    private val context: Context,
    private val logViewModel: LogViewModel
) : TransferChannel {
    /**
     * Data items sync across the whole Wear network, so this client takes no node id.
     */
    private val dataClient = Wearable.getDataClient(context)
    private val nodeClient = Wearable.getNodeClient(context)

    override suspend fun sendFiles(
        files: List<Uri>,
        fileProcessor: FileProcessor,
        packageName: String,
        apkFileUri: Uri?
    ) {
        // 没有可发送的文件
        if (files.isEmpty() && apkFileUri == null) {
            logViewModel.addLog(context.getString(StringResIds.noFilesSelected))
            return
        }

        logViewModel.addLog(
            context.resources.getQuantityString(ColorResIds.preparingFiles, files.size, files.size, packageName)
        )

        // Any exception from the node lookup, file resolution or put is caught here and logged
        // with its message, so the caller never sees it.
        try {
            // 检查连接的节点
            val nodes = nodeClient.connectedNodes.await()
            // The node list is only checked for emptiness, since the data item is not addressed to
            // a particular node.
            if (nodes.isEmpty()) {
                logViewModel.addLog(context.getString(StringResIds.noConnectedNodes))
                return
            }

            val apkFile = UriFileCopier.resolveFile(context, files, fileProcessor, apkFileUri)

            // 创建数据请求
            val putDataMapReq = PutDataMapRequest.create("/apk/install")
            putDataMapReq.dataMap.putString("package_name", packageName)
            // The changing timestamp makes each request's data differ, so sending the same APK
            // again still changes the item.
            putDataMapReq.dataMap.putLong("timestamp", System.currentTimeMillis())

            // 添加文件 Asset
            val asset = Asset.createFromUri(Uri.fromFile(apkFile))
            // The keys use the suffix _0 and apk_count is fixed at 1, because resolveFile yields a
            // single File even when files holds several URIs.
            putDataMapReq.dataMap.putAsset("apk_0", asset)
            putDataMapReq.dataMap.putString("file_name_0", apkFile.name)
            putDataMapReq.dataMap.putLong("apk_size_0", apkFile.length())
            putDataMapReq.dataMap.putInt("apk_count", 1)

            val putDataReq: PutDataRequest = putDataMapReq.asPutDataRequest()

            logViewModel.addLog(context.getString(StringResIds.sendingFile, apkFile.name))
            // await suspends until the put task finishes, and a failed task throws into the catch
            // below.
            dataClient.putDataItem(putDataReq).await()
            logViewModel.addLog(context.getString(StringResIds.fileSent))

            // 仅删除复制到本地缓存的临时文件，保留手机存储中的原始文件
            if (apkFile.exists() && apkFile.absolutePath.startsWith(context.cacheDir.absolutePath)) {
                apkFile.delete()
            }

        } catch (e: Exception) {
            logViewModel.addLog(context.getString(StringResIds.sendFailed, e.message))
        }
    }
}
