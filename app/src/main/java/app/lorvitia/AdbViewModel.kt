/*
 * Drives an ADB setup wizard on top of AdbManager and NsdScanner, and exposes its state as
 * StateFlows that the UI reads and changes through setters. The wizard step moves along
 * AdbSetupStep.entries by ordinal, so advanceStep and goBack depend on the order in which the enum
 * declares its entries. The connect, pair and installAsset methods each run in viewModelScope, set
 * busy while they work, and push user-facing text into error. Each of them makes its AdbManager
 * calls on Dispatchers.IO under a timeout. NsdScanner reports a found address through
 * onAdbConnected, and prepareSetup resets the fields and drops any connection before a new run.
 */
package app.lorvitia

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelia.wearload.models.AdbSetupStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import settings.SettingsStore

class AdbViewModel(
    private val app: Application,
) : ViewModel() {
    private val tag = "AdbViewModel"
    /**
     * The wizard starts at PREPARATION, and prepareSetup and showPreparation both return it there.
     */
    private val _step = MutableStateFlow(AdbSetupStep.PREPARATION)
    val step: StateFlow<AdbSetupStep> = _step.asStateFlow()

    /**
     * True while an NSD scan started by startScan is running; either scanner callback, or
     * prepareSetup, sets it back to false.
     */
    private val _connecting = MutableStateFlow(false)
    val connecting: StateFlow<Boolean> = _connecting

    private val repo = AdbManager(app)

    /**
     * The first callback receives the discovered address and port, and the second only clears
     * connecting.
     */
    private val nsd =
        NsdScanner(app, { foundIp, foundPort ->
            onAdbConnected(foundIp, foundPort)
        }, { stopConnecting() })

    /**
     * ip, port and code hold raw text as typed. The port is parsed with toIntOrNull only when
     * connect, pair or installAsset reads it.
     */
    private val _ip = MutableStateFlow("")
    val ip: StateFlow<String> = _ip

    private val _port = MutableStateFlow("")
    val port: StateFlow<String> = _port

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code

    /**
     * error carries status and progress messages as well as failures. Null means there is nothing
     * to show, which clearError restores.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /**
     * Install progress as reported by installApk. It is reset to 0 when an install starts and
     * again before permissions are granted.
     */
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress

    /**
     * Defaults to true, so installAsset grants WRITE_SECURE_SETTINGS unless the UI turns it off.
     */
    private val _grantSecureSettings = MutableStateFlow(true)
    val grantSecureSettings: StateFlow<Boolean> = _grantSecureSettings

    /**
     * Stores the scanned address, turning the port into text to match what setPort takes; for
     * example, 37251 becomes "37251".
     */
    private fun onAdbConnected(
        foundIp: String,
        foundPort: Int,
    ) {
        _ip.value = foundIp
        _port.value = foundPort.toString()
        _connecting.value = false
    }

    private fun stopConnecting() {
        _connecting.value = false
    }

    fun setIp(newIp: String) {
        _ip.value = newIp
    }

    fun setCode(newCode: String) {
        _code.value = newCode
    }

    fun setPort(newPort: String) {
        _port.value = newPort
    }

    // Управление шагами мастера настройки
    fun advanceStep() {
        // On the last entry, ordinal + 1 equals entries.size and is clamped back to size - 1, so
        // the final step stays in place.
        val nextIdx = (_step.value.ordinal + 1).coerceAtMost(AdbSetupStep.entries.size - 1)
        _step.value = AdbSetupStep.entries[nextIdx]
    }

    fun goBack() {
        // Likewise, on the first step -1 is raised to 0.
        val prevIdx = (_step.value.ordinal - 1).coerceAtLeast(0)
        _step.value = AdbSetupStep.entries[prevIdx]
    }

    /**
     * Suspends until the disconnect on IO has finished, so the caller continues with no live
     * connection. The ip is prefilled from SettingsStore.lastConnectedIp, while code and port are
     * cleared.
     */
    suspend fun prepareSetup() {
        _step.value = AdbSetupStep.PREPARATION
        _connecting.value = false
        _ip.value = SettingsStore.lastConnectedIp.value.ifBlank { "" }
        _code.value = ""
        _port.value = ""
        _error.value = null
        _busy.value = false
        _progress.value = 0f
        withContext(Dispatchers.IO) {
            repo.disconnect()
        }
    }

    fun showPreparation() {
        _step.value = AdbSetupStep.PREPARATION
    }

    fun showConnection() {
        _step.value = AdbSetupStep.CONNECTION
    }

    fun showPairingScan() {
        _step.value = AdbSetupStep.PAIRING_SCAN
    }

    fun startScan() {
        // connecting is set before the scan starts, so a callback that fires at once still leaves
        // it false afterwards.
        _connecting.value = true
        nsd.startScan()
    }

    fun setGrantSecureSettings(v: Boolean) {
        _grantSecureSettings.value = v
    }

    // Этап 1: Попытка подключения
    fun connect() {
        viewModelScope.launch {
            _busy.value = true
            try {
                val currentIp = _ip.value
                val currentPortStr = _port.value
                val currentPort = currentPortStr.toIntOrNull()

                // With a blank ip or a port such as "abc", nothing is attempted and only a message
                // is shown. return@launch still runs the finally block, so busy is cleared.
                if (currentIp.isBlank() || currentPort == null) {
                    _error.value = app.getString(StringResIds.ENTER_ADB_IP_AND_PORT)
                    return@launch
                }

                _error.value = app.getString(StringResIds.CONNECTING_TO, currentIp, currentPort)

                // The 15 s limit covers both connect and verifyConnection together. A timeout
                // yields false, the same as a refused connection.
                val connected =
                    withTimeoutOrNull(15000) {
                        withContext(Dispatchers.IO) {
                            // Because && short-circuits, verifyConnection runs only after connect
                            // has returned true.
                            repo.connect(currentIp, currentPort) && repo.verifyConnection()
                        }
                    } ?: false

                // On success the wizard moves one step on. Otherwise the connection is dropped and
                // the message asks for a pairing code, which pair then uses.
                if (connected) {
                    _error.value = app.getString(StringResIds.CONNECTION_ESTABLISHED)
                    advanceStep()
                } else {
                    _error.value = app.getString(StringResIds.ENTER_CODE_FOR_PAIRING)
                    withContext(Dispatchers.IO) { repo.disconnect() }
                }
            } catch (e: Exception) {
                Log.e(tag, "Ошибка подключения: ${e.message}")
                _error.value = "Ошибка подключения: ${e.message}"
            } finally {
                _busy.value = false
            }
        }
    }

    // Этап 2: Установка и настройка
    fun installAsset(
        assetName: String,
        packageName: String,
    ) {
        viewModelScope.launch {
            _busy.value = true
            _progress.value = 0f
            _error.value = app.getString(StringResIds.INSTALLING_APK)

            // maxRetries = 2 allows three attempts in total: attempt takes the values 0, 1 and 2,
            // and the loop ends once it reaches 3.
            val maxRetries = 2
            var attempt = 0
            var finalInstallResult: String? = null

            try {
                // Loop for APK installation with retries
                while (attempt <= maxRetries) {
                    _error.value =
                        if (attempt == 0) {
                            app.getString(StringResIds.INSTALLING_APK)
                        } else {
                            app.getString(StringResIds.RETRYING_INSTALL, attempt, maxRetries)
                        }
                    Log.d(tag, "Attempting installation, attempt ${attempt + 1}/${maxRetries + 1}")

                    // Check connection before each install attempt, reconnect if needed
                    if (!repo.isConnected()) {
                        Log.d(tag, "Connection lost, attempting to reconnect for installation retry.")
                        _error.value = app.getString(StringResIds.RECONNECTING_FOR_INSTALL)
                        val ipAddress = _ip.value
                        val currentPort = _port.value.toIntOrNull()
                        if (ipAddress.isNotBlank() && currentPort != null) {
                            val reconnected = withContext(Dispatchers.IO) { repo.connect(ipAddress, currentPort) }
                            if (!reconnected) {
                                finalInstallResult = app.getString(StringResIds.RECONNECT_FAILED)
                                Log.e(tag, finalInstallResult)
                                break // Exit loop as reconnect failed
                            }
                            _error.value = app.getString(StringResIds.RECONNECT_SUCCESS)
                        } else {
                            finalInstallResult = app.getString(StringResIds.RECONNECT_FAILED)
                            Log.e(tag, finalInstallResult)
                            break // Exit loop as IP/Port are missing
                        }
                    }

                    // A 60 s timeout makes installResult null, which counts as a failed attempt
                    // just like text without the success word.
                    val installResult =
                        withTimeoutOrNull(60000) {
                            withContext(Dispatchers.IO) {
                                repo.installApk(assetName, packageName) { p ->
                                    _progress.value = p
                                }
                            }
                        }

                    finalInstallResult = installResult
                    Log.d(tag, "Install result for attempt ${attempt + 1}: $installResult")

                    // Success is detected by a fixed word in the returned text, so this check
                    // depends on the wording that installApk produces.
                    if (installResult?.contains("успешно") == true) {
                        break // Installation successful, exit loop
                    } else {
                        // Between attempts the connection is dropped and the loop waits 2 s. The
                        // next pass then finds it disconnected and reconnects with ip and port.
                        attempt++
                        if (attempt <= maxRetries) {
                            _error.value = app.getString(StringResIds.INSTALL_FAILED_RETRYING)
                            withContext(Dispatchers.IO) { repo.disconnect() } // Disconnect before retry
                            delay(2000) // Wait before retrying
                        }
                    }
                }

                // Reached after the last failed attempt or after a reconnect break. In the latter
                // case, finalInstallResult holds the RECONNECT_FAILED text and that text goes into
                // the message.
                if (finalInstallResult?.contains("успешно") != true) {
                    // All retries failed
                    _error.value = app.getString(StringResIds.INSTALL_FAILED_FINAL, finalInstallResult ?: app.getString(StringResIds.UNKNOWN_ERROR))
                    _busy.value = false // Explicitly set to false here
                    Log.d(tag, "Setting isLoading to false after all install attempts failed.")
                    withContext(Dispatchers.IO) { repo.disconnect() }
                    return@launch
                }

                // From this point, we got here because finalInstallResult contains "успешно"
                _error.value = app.getString(StringResIds.GRANTING_PERMISSIONS)
                _progress.value = 0f

                // Grant REQUEST_INSTALL_PACKAGES
                val requestInstallResult =
                    withTimeoutOrNull(20000) {
                        withContext(Dispatchers.IO) {
                            // The appops result is only logged, so a null from the 20 s timeout or
                            // an error reply does not stop the flow.
                            repo.shell("appops set $packageName REQUEST_INSTALL_PACKAGES allow")
                        }
                    }
                Log.d(tag, "Grant REQUEST_INSTALL_PACKAGES result: $requestInstallResult")

                // Grant WRITE_SECURE_SETTINGS only if grantSecureSettings is true
                if (_grantSecureSettings.value) {
                    val writeSecureSettingsResult =
                        withTimeoutOrNull(20000) {
                            withContext(Dispatchers.IO) {
                                repo.shell("pm grant $packageName android.permission.WRITE_SECURE_SETTINGS")
                            }
                        }

                    // The grant counts as failed on a timeout (null) or when the shell output
                    // contains the error word. In that case the connection is dropped and the step
                    // does not change.
                    if (writeSecureSettingsResult != null && !writeSecureSettingsResult.contains("Ошибка")) {
                        _error.value = app.getString(StringResIds.PERMISSIONS_GRANTED)
                        // The block yields true once checkPermission returns and the 500 ms pause
                        // ends, so permissionCheck is false only when the 20 s timeout hits.
                        val permissionCheck =
                            withTimeoutOrNull(20000) {
                                withContext(Dispatchers.IO) {
                                    repo.checkPermission(packageName)
                                    delay(500)
                                    true
                                }
                            } == true

                        if (permissionCheck) {
                            _error.value = app.getString(StringResIds.ADB_MODE_ENABLED)
                            advanceStep()
                        }
                    } else {
                        _error.value = app.getString(StringResIds.GRANT_FAILED, writeSecureSettingsResult ?: app.getString(StringResIds.NO_RESPONSE))
                        _busy.value = false
                        withContext(Dispatchers.IO) { repo.disconnect() }
                        return@launch
                    }
                } else {
                    // Without the secure-settings grant, the wizard still advances after a 1 s
                    // pause.
                    _error.value = "Установка завершена."
                    delay(1000)
                    advanceStep()
                }

                // Each path that gets this far drops the connection once setup has finished.
                _busy.value = false
                withContext(Dispatchers.IO) { repo.disconnect() }
            } catch (e: Exception) {
                // Any exception from the steps above lands here. The connection is dropped, and
                // the finally block then clears busy.
                _error.value = app.getString(StringResIds.INSTALLATION_ERROR, e.message ?: app.getString(StringResIds.UNKNOWN_ERROR))
                withContext(Dispatchers.IO) { repo.disconnect() }
            } finally {
                _busy.value = false
            }
        }
    }

    fun pair() {
        viewModelScope.launch {
            _busy.value = true
            // An unparseable port is sent as 0. If the 10 s timeout hits, paired is null and the
            // result is reported as a failure.
            val paired =
                withTimeoutOrNull(10000) {
                    withContext(Dispatchers.IO) {
                        repo.pair(
                            _ip.value,
                            _port.value.toIntOrNull() ?: 0,
                            _code.value,
                        )
                    }
                }

            if (paired == true) {
                _error.value = app.getString(StringResIds.PAIRING_SUCCESS)
                // port is cleared before the wizard advances, so a port must be entered again
                // before the next connect.
                _port.value = ""
                advanceStep()
            } else {
                _error.value = app.getString(StringResIds.PAIRING_FAILED)
            }
            _busy.value = false
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The scan is stopped first so that no scanner callback writes into this ViewModel after
        // it has been cleared.
        nsd.stopScan()
        // The disconnect is launched onto the IO dispatcher so onCleared does not block the main
        // thread, in a scope of its own: viewModelScope is already cancelled here.
        CoroutineScope(Dispatchers.IO).launch { repo.disconnect() }
    }

    fun clearError() {
        _error.value = null
    }
}
