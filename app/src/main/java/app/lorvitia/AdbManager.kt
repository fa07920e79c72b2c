/*
 * Keeps one ADB connection and uses it to pair with a signing key, connect, run shell commands and
 * stream an APK from the app's assets into pm install. connect stores the host and port.
 * retryOperation uses them to reconnect after I/O failures, so shell, checkPermission and
 * installApk can recover from a dropped link only after connect has been called once. The public
 * calls run on Dispatchers.IO and post install progress on Dispatchers.Main. Apart from
 * executeCommand, the public methods report failures as false or as message text rather than
 * throwing.
 */
package app.lorvitia

import android.content.Context
import android.os.Build
import android.util.Log
import com.selmelia.wearload.adb.AdbConnection
import com.selmelia.wearload.adb.AdbKeyPair
import com.selmelia.wearload.adb.AdbPairingConnection
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AdbManager(private val context: Context) {
    /**
     * The only live link. connect replaces it and disconnect clears it. Null or a closed link
     * makes isConnected false.
     */
    private var connection: AdbConnection? = null
    /**
     * Holds the last address given to connect, together with port. It is kept even when that
     * connect fails, and retryOperation reconnects to it.
     */
    private var host: String? = null
    private var port: Int? = null
    private val TAG = "AdbManager"

    suspend fun connect(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "Начало подключения к $host:$port")
        // The address is stored before the key lookup, so a failed connect still leaves a target
        // for later reconnects.
        this@AdbManager.host = host
        this@AdbManager.port = port
        try {
            val signingKey = AdbKeyManager.loadSigningKey(context) ?: let {
                Log.e(TAG, "Ключи для подключения не найдены.")
                return@withContext false
            }
            
            // Any earlier connection is closed first, so at most one is held.
            disconnect()

            connection = AdbConnection.Builder()
                .setHost(host)
                .setPort(port)
                .setKeyPair(signingKey.first, signingKey.second)
                .connect()
            Log.d(TAG, "Подключение успешно.")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка подключения: ${e.message}", e)
            false
        }
    }
    suspend fun checkPermission(packageName: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Any failure, including retries running out, ends as false through the catch
                // below.
                retryOperation("checkPermission") {
                    val result = executeCommand("appops get $packageName REQUEST_INSTALL_PACKAGES")
                    result?.contains("allow") == true
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            try {
                connection?.close()
            } catch (e: Exception) { }
            connection = null
        }
    }

    suspend fun shell(command: String): String {
        return withContext(Dispatchers.IO) {
            try {
                // Once the retries run out, the error comes back as text in place of command
                // output.
                retryOperation("shell:$command") {
                    executeCommand(command)
                }
            } catch (e: Exception) {
                "Ошибка: ${e.message}"
            }
        }
    }

    /**
     * Needs an open connection and does not retry by itself. Packets are appended until read
     * returns null or the stream reports closed. The close check comes after the append, so the
     * last packet is kept.
     */
    suspend fun executeCommand(command: String, timeoutMs: Long = 20000L): String {
        if (!isConnected()) throw IOException("Not connected")

        return withTimeoutOrNull(timeoutMs) {
            val stream = connection?.open("shell:$command") ?: throw IOException("Connection lost")
            stream.use { s ->
                val sb = StringBuilder()
                while (true) {
                    val packet = s.read() ?: break
                    sb.append(String(packet, Charsets.UTF_8))
                    if (s.isClosed()) break
                }
                val result = sb.toString()
                Log.d(TAG, "Команда: 'shell:$command', Ответ: '$result'")
                result
            }
        } ?: run {
            Log.w(TAG, "Timeout executing command: $command. Disconnecting.")
            disconnect()
            throw IOException("Command '$command' timed out")
        }
    }

    suspend fun installApk(assetName: String, packageName: String, onProgress: (Float) -> Unit): String {
        return withContext(Dispatchers.IO) {
            try {
                retryOperation("installApk") {
                    installApkFromAssets(assetName, packageName, onProgress)
                } ?: "Ошибка: Неизвестный сбой"
            } catch (e: Exception) {
                "Ошибка установки: ${e.message}"
            }
        }
    }

    private suspend fun installApkFromAssets(assetName: String, packageName: String, onProgress: (Float) -> Unit): String {
        // An installed copy is uninstalled first, but only when the pm list output contains the
        // exact package: prefix.
        executeCommand("pm list packages $packageName", 5_000L).takeIf { it.contains("package:$packageName") }
            ?.let { executeCommand("pm uninstall $packageName", 20_000L) }

        return context.assets.open(assetName).use { input ->
            val size = input.available().toLong()
            onProgress(0f)

            val conn = connection ?: throw IOException("No ADB connection")
            // The size sent with -S comes from available() on the asset stream, and pm reads that
            // many bytes of APK data.
            val stream = conn.open("shell:pm install -S $size")
            
            var totalSent = 0L

            val result = stream.use { s ->
                val buffer = ByteArray(65536)
                var read: Int

                while (input.read(buffer).also { read = it } != -1) {
                    // A full buffer is sent as is. A short last chunk is copied so that no stale
                    // bytes follow it. For example, 100 KiB is sent as 65536 bytes and then 36864.
                    val data = if (read == buffer.size) buffer else buffer.copyOf(read)
                    s.write(data)
                    totalSent += read
                    
                    // Progress is reported every 512 KiB and once the whole file is sent
                    if (totalSent % (512 * 1024) == 0L || totalSent == size) {
                        // For example, 1,200,000 bytes in 64 KiB chunks reports at 524288, then at
                        // 1048576, then at 1200000 when the total equals size.
                        withContext(Dispatchers.Main) { onProgress(totalSent.toFloat() / size) }
                    }
                }

                // Read the package manager reply until it reports the outcome
                val sb = StringBuilder()
                // pm may keep the stream open after printing its verdict, so reading stops as soon
                // as Success or Failure appears. The close is checked after appending, so a verdict
                // sent just before it is kept.
                while (true) {
                    val packet = s.read() ?: break
                    sb.append(String(packet, Charsets.UTF_8))
                    if (s.isClosed() || sb.contains("Success") || sb.contains("Failure")) break
                }
                sb.toString()
            }

            // Reports completion even when the last chunk did not land on a reporting point.
            withContext(Dispatchers.Main) { onProgress(1f) }

            // Only Success counts. Any other reply becomes an IOException, which retryOperation
            // retries by sending the whole file again.
            if (result.contains("Success")) "Установка $assetName прошла успешно!" 
            else throw IOException("PM Error: $result")
        }
    }

    /**
     * Reads the link's own state, so a dropped socket shows up here even while connection is
     * non-null.
     */
    fun isConnected(): Boolean = connection?.isConnected() == true

    suspend fun pair(host: String, pairPort: Int, pairingCode: String): Boolean {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Начало сопряжения с $host:$pairPort")
            try {
                val keyPairData = AdbKeyManager.loadSigningKey(context) ?: run {
                    Log.e(TAG, "Ключи для сопряжения не найдены.")
                    return@withContext false
                }
                val keyPair = AdbKeyPair(keyPairData.first, keyPairData.second)
                
                // Pairing needs API 29 or higher. On older devices the thrown IOException is
                // caught and pair returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AdbPairingConnection.start(host, pairPort, pairingCode, keyPair)
                } else {
                    throw IOException("Сопряжение поддерживается только на Android 10+")
                }
                Log.d(TAG, "Сопряжение успешно завершено.")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка сопряжения: ${e.message}", e)
                false
            }
        }
    }

    // Runs the block, reconnecting to the last known host and retrying on connection failures
    private suspend fun <T> retryOperation(operationName: String, retries: Int = 2, block: suspend () -> T): T {
        // With the default retries of 2, the block runs at most three times. A failed reconnect on
        // the way in also uses up an attempt.
        var attempt = 0
        while (true) {
            try {
                // Reconnects only to an address that connect has already stored. Without a stored
                // host and port, the block runs and fails inside executeCommand.
                if (!isConnected() && host != null && port != null) {
                    Log.w(TAG, "Соединение потеряно перед '$operationName'. Попытка восстановления...")
                    if (!connect(host!!, port!!)) {
                        // Thrown inside the try, so this IOException counts as a recoverable
                        // failure and is retried.
                        throw IOException("Не удалось восстановить соединение.")
                    }
                }
                return block()
            } catch (e: Exception) {
                // Recoverable means an IOException or a message naming a closed stream or broken
                // pipe. Any other exception is rethrown at once without retrying.
                val isRecoverable = e is IOException || e.message.orEmpty().contains("Stream closed") || e.message.orEmpty().contains("Broken pipe")
                if (isRecoverable && attempt < retries) {
                    Log.w(TAG, "Сбой операции '$operationName' (попытка ${attempt + 1}/${retries}): ${e.message}. Реконнект через 1 сек...")
                    // The link is torn down first so that connect starts from a clean state after
                    // the one-second pause.
                    disconnect()
                    delay(1000L)
                    if (host == null || port == null) {
                        throw e
                    }
                    // The result of this reconnect is ignored. The next loop pass sees the
                    // connection is down and tries connect again, throwing if that also fails.
                    connect(host!!, port!!)
                    attempt++
                } else {
                    // attempt + 1 is the number of runs tried. For example, it reads 3 after two
                    // retries.
                    Log.e(TAG, "Операция '$operationName' провалилась окончательно после ${attempt + 1} попыток.", e)
                    throw e
                }
            }
        }
    }

    /**
     * Waits one second, then checks the link with an echo round trip that has a 15-second limit.
     * It does not retry, and if the echo times out, executeCommand disconnects.
     */
    suspend fun verifyConnection(): Boolean {
        return withContext(Dispatchers.IO) {
            delay(1000)
            Log.d(TAG, "verifyConnection: Начало проверки...")
            try {
                if (!isConnected()) {
                    Log.d(TAG, "verifyConnection: Не подключено.")
                    return@withContext false
                }
                val result = executeCommand("echo success", 15000L)
                Log.d(TAG, "verifyConnection: Ответ: '$result'")
                val isVerified = result?.trim()?.contains("success") == true
                Log.d(TAG, "verifyConnection: Статус: $isVerified")
                return@withContext isVerified
            } catch (e: Exception) {
                Log.e(TAG, "verifyConnection: Ошибка: ${e.message}")
                return@withContext false
            }
        }
    }
}
