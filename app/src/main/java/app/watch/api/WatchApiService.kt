/*
 * A client for an HTTP API on the fixed host watch.local that uploads an APK, lists installed
 * apps, downloads one app to a file, deletes an app and reads a status object. Each suspend method
 * switches to Dispatchers.IO, builds one OkHttp request from baseUrl, runs it synchronously and
 * reports the outcome as true/false, a value or null. An upload streams bytes from a
 * ContentResolver through ApkRequestBody inside a multipart form, and can wrap it in
 * ProgressRequestBody. A download copies the response body into the given file while reporting
 * throttled progress. The methods share only the injected OkHttpClient and one lenient Json
 * instance.
 */
package app.watch.api

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.WatchStatusResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class WatchApiService(private val okHttpClient: OkHttpClient) {

    /**
     * Unknown JSON keys are skipped, so extra fields from the watch do not break decoding of
     * AppInfo or WatchStatusResponse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val logTag = "WatchApiService"
    private val baseUrl = "http://watch.local"

    /**
     * Завантажує APK-файл на годинник.
     */
    suspend fun uploadApk(
        apkUri: Uri,
        context: Context,
        onProgress: Function2<Long, Long, Unit>?
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val contentResolver = context.contentResolver
            // A file URI takes its name from the last path segment, and a content URI asks its
            // provider for DISPLAY_NAME; any other scheme leaves the name null here.
            var fileName: String? = if (apkUri.scheme == "file") apkUri.lastPathSegment else null
            if (fileName == null && apkUri.scheme == "content") {
                contentResolver.query(apkUri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // getColumnIndex gives -1 when the provider has no such column, and then
                        // the name stays null.
                        if (columnIndex != -1) fileName = cursor.getString(columnIndex)
                    }
                }
            }
            // Empty names count as missing: a content URI with no display name and last segment
            // "42" uploads as "42", and with both empty it uploads as "unknown.apk".
            val finalFileName = fileName?.takeIf { it.isNotEmpty() } ?: apkUri.lastPathSegment?.takeIf { it.isNotEmpty() } ?: "unknown.apk"
            Log.d(logTag, "Uploading file: $finalFileName")

            val apkRequestBody = ApkRequestBody(contentResolver, apkUri)
            // Both a failed descriptor open and a provider that reports an unknown length give -1,
            // and the upload is refused before any request is made.
            val totalBytes = apkRequestBody.contentLength()
            if (totalBytes == -1L) {
                Log.e(logTag, "Could not determine file size for upload of $finalFileName")
                return@withContext false
            }

            // The progress wrapper reports only uploaded bytes, so this lambda pairs each count
            // with the size measured above for the caller.
            val requestBodyToUse: RequestBody = if (onProgress != null) {
                ProgressRequestBody(apkRequestBody) { uploadedBytes ->
                    onProgress.invoke(uploadedBytes, totalBytes)
                }
            } else {
                apkRequestBody
            }

            // The single form part is named "file" and carries finalFileName as its filename.
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", finalFileName, requestBodyToUse)
                .build()

            val request = Request.Builder()
                .url("$baseUrl/api/install")
                .post(multipartBody)
                .build()

            // execute() blocks the calling thread, which is why the whole block runs on
            // Dispatchers.IO.
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                Log.d(logTag, "Successfully sent install request for $finalFileName")
                // The success body is never read, so closing it just frees the connection.
                response.body?.close()
                return@withContext true
            } else {
                Log.e(logTag, "Failed to send install request for $finalFileName: ${response.code} ${response.message}")
                // string() reads the error body to the end and closes it.
                val responseBody = response.body?.string()
                Log.e(logTag, "Response body: $responseBody")
                return@withContext false
            }
        } catch (e: IOException) {
            Log.e(logTag, "Network error uploading file: ${e.message}", e)
            false
        } catch (e: Exception) {
            Log.e(logTag, "Error preparing upload for file: ${e.message}", e)
            false
        }
    }

    /**
     * RequestBody для надсилання APK-файлу у вигляді потоку.
     */
    private class ApkRequestBody(private val resolver: ContentResolver, private val uri: Uri) : RequestBody() {
        override fun contentType() = "application/vnd.android.package-archive".toMediaTypeOrNull()
        /**
         * Each call opens and closes its own descriptor, so the length can be asked for more than
         * once.
         */
        override fun contentLength(): Long {
            return try {
                resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            } catch (e: IOException) {
                -1L
            }
        }
        override fun writeTo(sink: BufferedSink) {
            // A new input stream is opened on each call, and the whole stream is copied into the
            // sink.
            resolver.openInputStream(uri)?.use { it.source().let(sink::writeAll) }
        }
    }

    /**
     * Отримує список встановлених програм з годинника.
     */
    suspend fun fetchAppList(): List<AppInfo>? = withContext(Dispatchers.IO) {
        val request = Request.Builder().get().url("$baseUrl/api/apps").build()
        try {
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // The non-null assertion assumes a successful response always has a body.
                val responseBodyString = response.body!!.string()
                Log.d(logTag, "App list raw: $responseBodyString")
                // also passes the decoded list through unchanged, so it becomes the block's
                // result.
                json.decodeFromString<List<AppInfo>>(responseBodyString).also {
                    Log.d(logTag, "Parsed app list: ${it.size} items")
                }
            } else {
                Log.d(logTag, "Failed to get app list: ${response.code} ${response.message}")
                response.close()
                null
            }
        } catch (e: IOException) {
            Log.d(logTag, "Network error getting app list: ${e.message}")
            null
        }
    }

    /**
     * Завантажує вибрану програму з годинника у вказаний файл.
     */
    suspend fun downloadApp(
        packageName: String,
        destinationFile: File,
        onProgress: Function2<Float, Long, Unit>?
    ): File? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().get().url("$baseUrl/api/apps/$packageName/download").build()
            val startTime = System.currentTimeMillis()

            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.d(logTag, "Failed to download $packageName: ${response.code} ${response.message}")
                // Closing here frees the connection, because the error body is not read.
                response.close()
                return@withContext null
            }

            val responseBody = response.body!!
            // This is -1 when the server sends no length, and progress then stays 0 below.
            val totalBytes = responseBody.contentLength()
            var bytesDownloaded = 0L
            // Starting at 0 makes the first chunk report at once, and after that reports come at
            // most every 500 ms.
            var lastUpdateTime = 0L

            responseBody.byteStream().use { inputStream ->
                FileOutputStream(destinationFile).use { fileOutput ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fileOutput.write(buffer, 0, bytesRead)
                        bytesDownloaded += bytesRead

                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastUpdateTime > 500 && onProgress != null) {
                            val elapsedSeconds = (currentTime - startTime) / 1000.0
                            // The speed is an average since the request began; 3,000,000 bytes
                            // after 1.5 s gives 2,000,000 bytes per second.
                            val shownSpeed = if (elapsedSeconds > 0) (bytesDownloaded / elapsedSeconds).toLong() else 0L
                            // Progress is a fraction, not a percentage; 2,500,000 of 10,000,000
                            // bytes gives 0.25.
                            val progress = if (totalBytes > 0) bytesDownloaded.toFloat() / totalBytes else 0f
                            onProgress.invoke(progress, shownSpeed)
                            lastUpdateTime = currentTime
                        }
                    }
                }
            }
            Log.d(logTag, "Downloaded $packageName to ${destinationFile.absolutePath}")
            // The returned file is the same object that was passed in, now filled with the body.
            destinationFile
        } catch (e: IOException) {
            Log.d(logTag, "Network error downloading $packageName: ${e.message}")
            null
        }
    }

    /**
     * Видаляє програму з годинника.
     */
    suspend fun deleteApp(packageName: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder().delete()
            .url("$baseUrl/api/apps/$packageName").build()
        try {
            // Only the status is read, so the response is closed at once.
            val response = okHttpClient.newCall(request).execute().also { it.close() }
            // The status code and message stay readable after the close above.
            if (response.isSuccessful) {
                Log.d(logTag, "Deletion request for $packageName successful.")
                true
            } else {
                Log.d(logTag, "Deletion request for $packageName failed: ${response.code} ${response.message}")
                false
            }
        } catch (e: IOException) {
            Log.d(logTag, "Network error during deletion request for $packageName: ${e.message}")
            false
        }
    }

    /**
     * Отримує статус годинника.
     */
    suspend fun fetchWatchStatus(): WatchStatusResponse? = withContext(Dispatchers.IO) {
        val request = Request.Builder().get().url("$baseUrl/api/status").build()
        try {
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // A decoding failure throws here and is caught below, so it ends as null as well.
                return@withContext json.decodeFromString<WatchStatusResponse>(response.body!!.string())
            }
            // A non-success response is closed and falls through to the null at the end of the
            // block.
            response.close()
        } catch (e: Exception) {
            Log.e(logTag, "Error getting watch status: ${e.message}")
        }
        null
    }
}
