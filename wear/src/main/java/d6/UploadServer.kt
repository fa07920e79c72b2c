/*
 * Serves the watch's HTTP API with NanoHTTPD and routes each request by method and path in serve,
 * which turns any ResponseException into a plain-text reply carrying that exception's status. JSON
 * routes serialize a status snapshot or the installed-app list. The app routes take the package
 * name from the path. An install upload is parsed into a temp file that the custom manager creates
 * inside uploadDir, moved by rename to its final name, and then installed in the background while
 * the HTTP reply returns at once. Install and uninstall outcomes are also emitted on
 * ServerEventBus through the given scope.
 */
package d6

import android.content.Context
import android.os.Build
import android.util.Log
import app.normenia.AppInstaller
import app.normenia.AppListSender
import app.normenia.ServerEventBus
import app.sse.FileTempFile
import app.sse.SseResponse
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.R
import com.selmelia.wearload.ServerEvent
import com.selmelia.wearload.WatchStatusResponse
import com.selmelia.wearload.reportFileNotFound
import com.selmelia.wearload.server.ServerService
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
        // Temp files are created inside uploadDir itself, so the rename in install stays within
        // one directory. clear() deletes every temp file this manager created and then forgets
        // them.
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

    /**
     * Routes are tested in order, and the first match wins; any other method or path gets a 404.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        Log.d("UploadServer", "${session.method} $uri")
        return try {
            when {
                session.method == Method.GET && uri == "/api/status" -> jsonResponse(Json.encodeToString(WatchStatusResponse.serializer(), status()))
                session.method == Method.GET && uri == "/api/events" -> SseResponse(Response.Status.OK, "text/event-stream", ByteArrayInputStream(ByteArray(0)), 0)
                // An exact match on "/api/apps", so it never takes the prefix routes below.
                session.method == Method.GET && uri == "/api/apps" -> jsonResponse(Json.encodeToString(ListSerializer(AppInfo.serializer()), AppListSender(context).getAppInfoList()))
                // For "/api/apps/com.x/download", stripping the prefix and the suffix leaves
                // "com.x".
                session.method == Method.GET && uri.startsWith("/api/apps/") && uri.endsWith("/download") -> download(uri.removePrefix("/api/apps/").removeSuffix("/download"))
                // Any DELETE under "/api/apps/" takes the rest of the path as the package name, so
                // "/api/apps/com.x" uninstalls "com.x".
                session.method == Method.DELETE && uri.startsWith("/api/apps/") -> uninstall(uri.removePrefix("/api/apps/"))
                session.method == Method.POST && uri == "/api/install" -> install(session)
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            }
        } catch (e: ResponseException) {
            // Errors that parseBody raises as ResponseException reach the client with their own
            // status and message.
            newFixedLengthResponse(e.status, MIME_PLAINTEXT, e.message)
        }
    }

    /**
     * freeSpace and totalSpace are in bytes, measured on the filesystem that holds uploadDir.
     */
    private fun status() = WatchStatusResponse(
        app = context.getString(R.string.app_name),
        status = "running",
        device = Build.MODEL,
        freeSpace = uploadDir.usableSpace,
        totalSpace = uploadDir.totalSpace
    )

    /**
     * Stores the multipart part "file" under its own name in uploadDir and hands it to the installer,
     * with INSTALL_STARTED and INSTALL_FINISHED on the event bus.
     */
    private fun install(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        // NanoHTTPD puts each multipart file part's temp path into files under its field name, and
        // the part's original filename into the session parameters under the same name.
        session.parseBody(files)
        // A request without a "file" part gets a 400 and nothing is stored.
        val tempPath = files["file"] ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file in request")
        // .name keeps only the last path segment, so a sent name of "../x/app.apk" is stored as
        // "app.apk". With no filename at all, the file is stored as "upload.apk".
        val fileName = File(session.parameters["file"]?.firstOrNull() ?: "upload.apk").name
        val file = File(uploadDir, fileName)
        // renameTo returns false instead of throwing, so a failed move is reported on the scope
        // and answered with a 500.
        if (!File(tempPath).renameTo(file)) {
            scope.launch(block = reportFileNotFound)
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "File not found")
        }
        service.notifyFileReceived(fileName, file.absolutePath)
        // The install runs in the scope, so the 200 reply below does not wait for it.
        // InstallFinished is emitted with true once installFromPath returns.
        scope.launch {
            ServerEventBus.emit(ServerEvent.InstallStarted(fileName))
            AppInstaller.installFromPath(context, file.absolutePath, fileName)
            ServerEventBus.emit(ServerEvent.InstallFinished(true, "Passed to the system installer"))
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "Installing $fileName")
    }

    // All of the app's APKs in one zip, as AppInstaller exports them
    private fun download(packageName: String): Response {
        // A null export means there is no such package, which gives a 404.
        val zip = AppInstaller.exportAppApks(context, packageName)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Package not found: $packageName")
        // The length comes from the zip file, so the reply is sent with a fixed Content-Length.
        return newFixedLengthResponse(Response.Status.OK, "application/zip", FileInputStream(zip), zip.length())
    }

    private fun uninstall(packageName: String): Response {
        val success = AppInstaller.uninstall(context, packageName)
        // The event carries the same success flag that picks the reply status below. It is emitted
        // in the scope, after the reply may already be gone.
        scope.launch { ServerEventBus.emit(ServerEvent.AppUninstalled(packageName, success)) }
        return if (success) newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "Uninstall requested: $packageName")
        else newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Uninstall failed: $packageName")
    }

    private fun jsonResponse(json: String) = newFixedLengthResponse(Response.Status.OK, "application/json", json)
}
