package d6

import android.content.Context
import android.os.Build
import android.util.Log
import app.normenia.AppListSender
import app.sse.FileTempFile
import app.sse.SseResponse
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.R
import com.selmelia.wearload.WatchStatusResponse
import com.selmelia.wearload.server.ServerService
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The watch's HTTP API on all interfaces: status, events (SSE), app list, install upload, APK
 * download and uninstall. Uploads are parsed straight into uploadDir, so storing one is a rename.
 */
class UploadServer(
    port: Int,
    private val uploadDir: File,
    private val service: ServerService,
    private val context: Context,
    private val scope: CoroutineScope
) : NanoHTTPD(port) {

    init {
        setTempFileManagerFactory {
            object : TempFileManager {
                private val tempFiles = mutableListOf<TempFile>()
                override fun clear() {
                    tempFiles.forEach { it.delete() }
                    tempFiles.clear()
                }
                override fun createTempFile(filenameHint: String?): TempFile =
                    FileTempFile(File.createTempFile("upload", ".tmp", uploadDir)).also { tempFiles.add(it) }
            }
        }
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        Log.d("UploadServer", "${session.method} $uri")
        return try {
            when {
                session.method == Method.GET && uri == "/api/status" -> jsonResponse(Json.encodeToString(WatchStatusResponse.serializer(), status()))
                session.method == Method.GET && uri == "/api/events" -> SseResponse(Response.Status.OK, "text/event-stream", ByteArrayInputStream(ByteArray(0)), 0)
                session.method == Method.GET && uri == "/api/apps" -> jsonResponse(Json.encodeToString(ListSerializer(AppInfo.serializer()), AppListSender(context).getAppInfoList()))
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            }
        } catch (e: ResponseException) {
            newFixedLengthResponse(e.status, MIME_PLAINTEXT, e.message)
        }
    }

    private fun status() = WatchStatusResponse(
        app = context.getString(R.string.app_name),
        status = "running",
        device = Build.MODEL,
        freeSpace = uploadDir.usableSpace,
        totalSpace = uploadDir.totalSpace
    )

    private fun jsonResponse(json: String) = newFixedLengthResponse(Response.Status.OK, "application/json", json)
}
