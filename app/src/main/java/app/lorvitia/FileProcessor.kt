/*
 * Turns files picked by the user into APK details that the caller receives through callbacks.
 * handleFileSelection is the entry point. It sends a lone .zip or .apks file to extractApks. It
 * copies any other lone file into the cache, runs parseApk on the copy and deletes it afterwards.
 * It reports a selection of several files as a single summary entry. parseApk combines
 * parsePackageInfo, which tries the platform parser before ApkFallbackParser, with a preview taken
 * from the original URI. Failures are reported through LogViewModel and AppLogger rather than
 * thrown, except that coroutine cancellation is passed on to the caller.
 */
package app.lorvitia

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import apkparser.ApkFallbackParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLogger
import settings.UniversalWatchFacePreviewExtractor

/**
 * Класс, отвечающий за обработку файлов:
 * - Извлечение APK из архивов (.zip)
 * - Копирование URI во временные файлы
 * - Получение информации о пакете
 * - Извлечение превью
 */
class FileProcessor(
    private val context: Context,
    private val logViewModel: LogViewModel
) {
    /**
     * Every read of a URI in this class goes through this resolver, both the archive stream and
     * the single-file copy.
     */
    private val contentResolver: ContentResolver = context.contentResolver
    /**
     * Shared by loadArchiveIcon and parsePackageInfo, which both read APK archives that are not
     * installed.
     */
    private val packageManager: PackageManager = context.packageManager
    /**
     * All temporary output is written under the app cache directory: the extracted_apks folder and
     * the timestamped single-file copies.
     */
    private val cacheDir: File = context.cacheDir
    private val logTag: String = "FileProcessor"

    /**
     * Writes one log line each time a processor is built, which shows how often instances are
     * created.
     */
    init {
        AppLogger.instance().log("FileProcessor: Initialized")
    }

    /**
     * Извлекает APK файлы из архива
     * @param uri URI архива
     * @param onExtracted Callback с извлеченными APK
     */
    suspend fun extractApks(uri: Uri, onExtracted: (List<ExtractedApkInfo>) -> Unit) {
        // The URI is logged and also kept as a key, so any exception recorded later during
        // extraction carries the source it came from.
        AppLogger.instance().log("FileProcessor: extractApks started for URI: $uri")
        AppLogger.instance().setStringKey("extract_apks_uri", uri.toString())
        // This user-visible message is posted before the switch to the IO dispatcher, on whatever
        // dispatcher the caller uses.
        logViewModel.addLog(context.getString(StringResIds.EXTRACTING_APKS))
        
        try {
            // All file and zip work, and also the onExtracted callback, run on the IO dispatcher,
            // so a callback that touches UI state must switch threads itself.
            withContext(Dispatchers.IO) {
                val apkList = mutableListOf<ExtractedApkInfo>()

                // Создаем папку для извлеченных APK
                val extractedApksDir = File(cacheDir, "extracted_apks")
                // The folder is wiped on each call, so files and URIs handed out by an earlier
                // extraction stop pointing at anything once a new one starts.
                if (extractedApksDir.exists()) {
                    extractedApksDir.deleteRecursively()
                }
                // mkdirs recreates the folder empty. FileOutputStream below needs the parent
                // folder to exist.
                extractedApksDir.mkdirs()
                AppLogger.instance().log("FileProcessor: Created extracted APKs directory: ${extractedApksDir.absolutePath}")

                // Читаем архив
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    ZipInputStream(inputStream).use { zipInputStream ->
                        var zipEntry: ZipEntry?

                        while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                            // Проверяем, является ли запись APK файлом
                            val entry = zipEntry!!
                            // Only entries that are not directories and whose names end in
                            // lowercase ".apk" are taken. This check is case-sensitive, unlike the
                            // checks in handleFileSelection. Other entries are skipped but still
                            // closed.
                            if (!entry.isDirectory && entry.name.endsWith(".apk")) {
                                AppLogger.instance().log("FileProcessor: Found APK in archive: ${entry.name}")
                                // Извлекаем имя файла
                                val fileName = entry.name.substringAfterLast("/")
                                // An APK of the same name from another folder of the archive is kept beside the first.
                                var extractedFile = File(extractedApksDir, fileName)
                                // For example, if "a/base.apk" has already been written as
                                // base.apk and one APK is in the list, then "b/base.apk" is saved
                                // as "1_base.apk".
                                if (extractedFile.exists()) extractedFile = File(extractedApksDir, "${apkList.size}_$fileName")

                                // Записываем файл
                                FileOutputStream(extractedFile).use { outputStream ->
                                    zipInputStream.copyTo(outputStream)
                                }

                                // Создаем URI для извлеченного файла
                                val extractedUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.provider",
                                    extractedFile
                                )

                                // Загружаем иконку из извлеченного APK (null, если не удалось)
                                val icon = loadArchiveIcon(extractedFile.absolutePath)
                                
                                // Определяем тип watch face
                                val detectedType = WatchFaceFormatDetector.detect(extractedFile.absolutePath)

                                // The stored name is the name on disk, which may carry the numeric
                                // prefix, and not the entry path from the archive.
                                apkList.add(ExtractedApkInfo(extractedFile.name, extractedUri, icon, detectedType))
                            }
                            // Closing each entry, APK or not, moves the stream on to the next
                            // local header, so the loop visits every entry once.
                            zipInputStream.closeEntry()
                        }
                    }
                }

                // For an empty result only a log message is written and onExtracted is never
                // called, so the caller must not wait on the callback.
                if (apkList.isNotEmpty()) {
                    logViewModel.addLog(context.getString(StringResIds.APKS_EXTRACTED, apkList.size))
                    AppLogger.instance().log("FileProcessor: Extracted ${apkList.size} APKs from archive")
                    onExtracted(apkList)
                } else {
                    logViewModel.addLog(context.getString(StringResIds.NO_APKS_FOUND))
                    AppLogger.instance().log("FileProcessor: No APKs found in archive")
                }
            }
        } catch (e: ZipException) {
            // ZipException is a subclass of IOException, so this catch must come before the
            // IOException one or it would never be reached.
            logViewModel.addLog(context.getString(StringResIds.EXTRACT_APKS_ERROR, e.message))
            AppLogger.instance().log("FileProcessor: ZipException (broken archive): ${e.message}")
        } catch (e: IOException) {
            logViewModel.addLog(context.getString(StringResIds.EXTRACT_APKS_ERROR, e.message))
            AppLogger.instance().log("FileProcessor: IOException (read error/broken archive): ${e.message}")
        } catch (e: CancellationException) {
            // CancellationException is an Exception subclass, so without this rethrow the generic
            // catch would absorb cancellation and the coroutine would keep running as if nothing
            // happened.
            throw e
        } catch (e: Exception) {
            logViewModel.addLog(context.getString(StringResIds.EXTRACT_APKS_ERROR, e.message))
            AppLogger.instance().recordException(e)
            AppLogger.instance().log("FileProcessor: Error extracting APKs: ${e.message}")
        }
        // This runs after any of the caught failures as well, but not after a rethrown
        // cancellation.
        AppLogger.instance().log("FileProcessor: extractApks finished")
    }

    /**
     * Загружает иконку приложения из APK файла
     */
    private fun loadArchiveIcon(sourceDir: String): ImageBitmap? {
        // Any failure, including a null PackageInfo or a drawable that cannot be rendered, turns
        // into a null icon, and the entry is still listed.
        return try {
            // Попытка загрузить иконку
            val packageInfo = packageManager.getPackageArchiveInfo(sourceDir, 0)
            packageInfo?.applicationInfo?.apply {
                // getPackageArchiveInfo leaves the source paths unset for a file that is not
                // installed. Without both of them, loadIcon cannot find the APK's resources and
                // returns the default icon.
                this.sourceDir = sourceDir
                publicSourceDir = sourceDir
            }
            
            val drawable = packageInfo?.applicationInfo?.loadIcon(packageManager)
            drawable?.let { d ->
                val bitmap = drawableToBitmap(d)
                bitmap.asImageBitmap()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Преобразует Drawable в Bitmap
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // The androidx toBitmap extension uses the drawable's intrinsic width and height, so a
        // drawable with no intrinsic size throws, and loadArchiveIcon catches that.
        return drawable.toBitmap()
    }

    /**
     * Получает отображаемое имя файла из URI
     */
    fun getDisplayName(uri: Uri): String {
        // The name is found in three steps: the content provider's DISPLAY_NAME for content URIs,
        // then the last path segment, then "unknown.apk".
        var result: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider has no display-name column, and
                    // then result stays null.
                    if (nameIndex != -1) {
                        result = cursor.getString(nameIndex)
                    }
                }
            }
        }
        if (result == null) {
            result = uri.lastPathSegment
        }
        // The returned name decides in handleFileSelection whether a file counts as an archive, so
        // the fallback "unknown.apk" means it is treated as a single APK.
        return result ?: "unknown.apk"
    }

    /**
     * Копирует URI во временный файл
     * @param uri URI файла
     * @return Путь к временному файлу
     */
    fun copyUriToFile(uri: Uri): String? {
        AppLogger.instance().log("FileProcessor: getFilePathFromUri started for URI: $uri")
        AppLogger.instance().setStringKey("get_file_path_uri", uri.toString())

        return try {
            // Создаем временный файл с указанием расширения
            val tempFile = File(cacheDir, "${System.currentTimeMillis()}_${getDisplayName(uri)}")
            
            // Копируем содержимое URI во временный файл
            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            AppLogger.instance().log("FileProcessor: File copied to temp path: ${tempFile.absolutePath}")
            // The caller owns this file. handleFileSelection deletes it once parsing is done.
            tempFile.absolutePath
        } catch (e: Exception) {
            logViewModel.addLog(context.getString(StringResIds.COPY_FILE_ERROR, e.message))
            AppLogger.instance().recordException(e)
            AppLogger.instance().log("FileProcessor: Error getting file path from URI: ${e.message}")
            null
        }
    }

    /**
     * Получает package name и SDK версии из APK файла
     */
    fun parsePackageInfo(path: String): PackageInfoData {
        AppLogger.instance().log("FileProcessor: getPackageInfoWithFallback for path: $path")

        try {
            // --- 1. ПОПЫТКА СТАНДАРТНЫМ МЕТОДОМ ---
            val packageInfo = packageManager.getPackageArchiveInfo(path, 0)
            val primaryPackage = packageInfo?.packageName
            val primarySdk = packageInfo?.applicationInfo?.targetSdkVersion

            Log.d(logTag, "Стандартный метод: Pkg='$primaryPackage', SDK='$primarySdk'")

            // Success needs a package name, not just a PackageInfo. A missing applicationInfo then
            // gives targetSdk 0 and minSdk null instead of failing.
            if (packageInfo != null && packageInfo.packageName != null) {
                AppLogger.instance().log("FileProcessor: Standard parser successful for ${packageInfo.packageName}")
                AppLogger.instance().setStringKey("file_processor_package_name", packageInfo.packageName)
                AppLogger.instance().setIntKey("file_processor_target_sdk", packageInfo.applicationInfo?.targetSdkVersion ?: 0)
                return PackageInfoData(
                    packageName = packageInfo.packageName,
                    targetSdk = packageInfo.applicationInfo?.targetSdkVersion ?: 0,
                    minSdk = packageInfo.applicationInfo?.minSdkVersion,
                    isFallback = false
                )
            }

            Log.d(logTag, "Стандартный метод не сработал. Запуск резервного парсера...")

            // --- 2. РЕЗЕРВНАЯ ПОПЫТКА (FALLBACK) ---
            AppLogger.instance().log("FileProcessor: Standard parser failed, using fallback parser")
            val fallbackInfo = ApkFallbackParser.parse(path)
            Log.d(logTag, "Резервный метод: Pkg='${fallbackInfo?.packageName}', SDK='${fallbackInfo?.targetSdk}'")
            AppLogger.instance().log("FileProcessor: Fallback parser result: ${fallbackInfo?.packageName}")
            AppLogger.instance().setStringKey("file_processor_fallback_package_name", fallbackInfo?.packageName ?: "null")
            AppLogger.instance().setIntKey("file_processor_fallback_target_sdk", fallbackInfo?.targetSdk ?: 0)
            // The fallback path never supplies minSdk. Its package name and targetSdk may also be
            // null, so callers check packageName before using the result.
            return PackageInfoData(
                packageName = fallbackInfo?.packageName,
                targetSdk = fallbackInfo?.targetSdk,
                minSdk = null,
                isFallback = true
            )
        } catch (e: Exception) {
            logViewModel.addLog(context.getString(StringResIds.PARSE_APK_ERROR, e.message))
            AppLogger.instance().recordException(e)
            AppLogger.instance().log("FileProcessor: Error in getPackageInfoWithFallback: ${e.message}")
            // If an exception is thrown, every field is null and isFallback is true, the same as a
            // fallback parse that found nothing.
            return PackageInfoData(null, null, null, true)
        }
    }

    /**
     * Обрабатывает выбор файлов (как одиночных APK, так и архивов)
     * @param uris Список URI файлов
     * @param onApkParsed Callback для одиночного APK
     * @param onArchiveExtracted Callback для извлечения архива
     * @param onMultipleFiles Callback для множественных файлов
     */
    suspend fun handleFileSelection(
        uris: List<Uri>,
        onApkParsed: (ApkDetails) -> Unit,
        onArchiveExtracted: (List<ExtractedApkInfo>) -> Unit,
        onMultipleFiles: (ApkDetails) -> Unit
    ) {
        AppLogger.instance().log("FileProcessor: handleFileSelection called with ${uris.size} URIs")
        AppLogger.instance().setIntKey("file_selection_uri_count", uris.size)
        
        try {
            Log.d(logTag, "handleFileSelection: ${uris.size} URI(s) выбрано.")
            // An empty list also goes to the else branch and is reported as "0 files" through
            // onMultipleFiles.
            if (uris.size == 1) {
                val uri = uris.first()
                val displayName = getDisplayName(uri)
                Log.d(logTag, "handleFileSelection: Выбран один файл: $displayName")
                AppLogger.instance().setStringKey("file_selection_single_file_name", displayName)

                // Whether a file is an archive is judged only from its display name, without
                // looking at its content, and the check ignores case. For example, "Pack.APKS" is
                // extracted and "face.apk" is parsed directly.
                if (displayName.endsWith(".apks", ignoreCase = true) || displayName.endsWith(".zip", ignoreCase = true)) {
                    // Это архив, извлекаем APK
                    AppLogger.instance().log("FileProcessor: Single file is an archive, extracting APKs")
                    // Errors inside extractApks are handled there, so this call returns normally
                    // even when extraction fails.
                    extractApks(uri, onArchiveExtracted)
                } else {
                    // Это одиночный APK
                    AppLogger.instance().log("FileProcessor: Single file is an APK, processing directly")
                    val tempFilePath = copyUriToFile(uri)
                    Log.d(logTag, "handleFileSelection: tempFilePath для одиночного APK: $tempFilePath")

                    if (tempFilePath != null) {
                        // Package data comes from the temporary copy, while parseApk takes the
                        // preview from the original URI.
                        val parsedData = parseApk(tempFilePath, uri)
                        val packageInfo = parsedData.packageInfoData

                        // A package name is the only thing that must be present. A missing
                        // targetSdk becomes 0 in targetSdk and stays null in
                        // targetSdkFromManifest.
                        if (packageInfo.packageName != null) {
                            val apkDetails = ApkDetails(
                                uris = uris, // Передаем все URI
                                name = displayName,
                                format = WatchFaceFormatDetector.detect(tempFilePath),
                                targetSdk = packageInfo.targetSdk ?: 0,
                                packageName = packageInfo.packageName,
                                preview = parsedData.preview,
                                minSdk = packageInfo.minSdk,
                                targetSdkFromManifest = packageInfo.targetSdk,
                                isFallback = packageInfo.isFallback
                            )
                            onApkParsed(apkDetails)
                            // The temp file is deleted only after onApkParsed returns, so the
                            // callback may read tempFilePath, but nothing in ApkDetails should
                            // point to it afterwards.
                            File(tempFilePath).delete()
                            AppLogger.instance().log("FileProcessor: Single APK processed successfully")
                        } else {
                            logViewModel.addLog(context.getString(StringResIds.PACKAGE_NAME_NOT_FOUND))
                            AppLogger.instance().log("FileProcessor: Could not get package name for single APK")
                            File(tempFilePath).delete()
                            // This early return also skips the finished log at the end of the
                            // method.
                            return
                        }
                    } else {
                        // Копирование не удалось
                        logViewModel.addLog(context.getString(StringResIds.TEMP_FILE_FAILED))
                        Log.e(logTag, "handleFileSelection: tempFilePath равен null для одиночного APK.")
                        AppLogger.instance().log("FileProcessor: Failed to get temp file path for single APK")
                    }
                }
            } else {
                Log.d(logTag, "handleFileSelection: Выбрано несколько файлов.")
                AppLogger.instance().log("FileProcessor: Multiple files selected")
                // Several files are not parsed here. A summary entry labelled with the count, such
                // as "3 files", is passed on with UNKNOWN type and target SDK 0.
                onMultipleFiles(ApkDetails(uris, "${uris.size} files", ApkType.UNKNOWN, 0, null))
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancelling the caller's coroutine,
            // including during extractApks, stops the work instead of being logged as a selection
            // error.
            throw e
        } catch (e: Exception) {
            Log.e(logTag, "handleFileSelection: Общая ошибка: ${e.message}", e)
            logViewModel.addLog(context.getString(StringResIds.FILE_SELECTION_ERROR, e.message))
            AppLogger.instance().recordException(e)
            AppLogger.instance().log("FileProcessor: Error in handleFileSelection: ${e.message}")
        }
        AppLogger.instance().log("FileProcessor: handleFileSelection finished")
    }
    
    /**
     * Парсит APK файл и получает всю необходимую информацию
     */
    suspend fun parseApk(path: String, uri: Uri): ParsedApkData {
        AppLogger.instance().log("FileProcessor: parseApk started for path: $path")
        AppLogger.instance().setStringKey("parse_apk_path", path)
        
        // This call is blocking and does not switch dispatchers, so it runs on the caller's
        // dispatcher.
        val packageInfo = parsePackageInfo(path)
        
        // Извлекаем превью
        val previewBitmap = try {
            Log.d(logTag, "parseApk: Вызов UniversalWatchFacePreviewExtractor.extractPreview для URI: $uri")
            AppLogger.instance().log("FileProcessor: Extracting preview for URI: $uri")
            // The preview is read from the original URI through the Context, so it does not depend
            // on the temp copy still existing.
            val bitmap = UniversalWatchFacePreviewExtractor.extractPreview(context, uri)
            val imageBitmap = bitmap?.asImageBitmap()
            AppLogger.instance().log("FileProcessor: Preview extraction finished")
            imageBitmap
        } catch (e: Exception) {
            // A preview failure reuses the parse error message, so the user log reads it as a
            // parse problem even when the package info was read correctly.
            logViewModel.addLog(context.getString(StringResIds.PARSE_APK_ERROR, e.message))
            AppLogger.instance().recordException(e)
            AppLogger.instance().log("FileProcessor: Error extracting preview: ${e.message}")
            null
        }
        
        AppLogger.instance().log("FileProcessor: parseApk finished")
        return ParsedApkData(packageInfo, previewBitmap)
    }
    
    /**
     * Распарсенный APK
     */
    data class ParsedApkData(
        val packageInfoData: PackageInfoData,
        val preview: ImageBitmap?
    )
}
