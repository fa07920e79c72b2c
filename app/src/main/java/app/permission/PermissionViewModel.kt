/*
 * Drives a permission screen by finding the device's wireless debugging service with network
 * service discovery, connecting through PermissionGranter, and reading or changing permissions of
 * a chosen package. The scanner's found callback feeds connectToDevice. A successful connect sets
 * the connected flag, which gates selectPackage and pauses scan restarts, and resetSession later
 * clears that flag and scans again. selectPackage triggers requestPermissions, which fills the
 * permission states, and grantPermission then updates single entries. pendingRequestFlow carries
 * the short name of a permission that a revoke left granted, until clearPendingRequest runs.
 */
package app.permission

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import app.lorvitia.NsdScanner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PermissionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every device the scanner reports goes to connectToDevice, and the second callback does
     * nothing. The service type is the one Android's wireless debugging advertises for connecting.
     */
    private val scanner = NsdScanner(application, { ip, port -> connectToDevice(ip, port) }, {}, "_adb-tls-connect._tcp")
    private val granter = PermissionGranter(application)

    private val _isConnected = MutableStateFlow(false)
    val isConnectedFlow = _isConnected.asStateFlow()

    /**
     * Holds a package name while requestPermissions runs and a permission name while
     * grantPermission runs. Null means idle.
     */
    private val _grantingPackage = MutableStateFlow<String?>(null)
    val grantingPackageFlow = _grantingPackage.asStateFlow()

    private val _permissionStates = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val permissionStatesFlow = _permissionStates.asStateFlow()

    private val _selectedPackage = MutableStateFlow<String?>(null)
    val selectedPackageFlow = _selectedPackage.asStateFlow()

    private val _pendingRequest = MutableStateFlow<String?>(null)
    val pendingRequestFlow = _pendingRequest.asStateFlow()

    init {
        startScanLoop()
    }

    fun clearPendingRequest() {
        _pendingRequest.value = null
    }

    fun clearSelection() {
        _selectedPackage.value = null
        // Emptying the states as well keeps the previous package's results from showing.
        _permissionStates.value = emptyMap()
    }

    fun requestPermissions(packageName: String) {
        viewModelScope.launch {
            _grantingPackage.value = packageName

            // The ten checks run one after another in this coroutine. The map is published only
            // after all of them finish, so observers never see a partial set.
            val installResult = granter.isGranted(packageName, "android.permission.REQUEST_INSTALL_PACKAGES")
            val secureResult = granter.isGranted(packageName, "android.permission.WRITE_SECURE_SETTINGS")
            val storageResult = granter.isGranted(packageName, "android.permission.MANAGE_EXTERNAL_STORAGE")
            val batteryResult = granter.isGranted(packageName, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
            val overlayResult = granter.isGranted(packageName, "android.permission.SYSTEM_ALERT_WINDOW")
            val notifyResult = granter.isGranted(packageName, "android.permission.POST_NOTIFICATIONS")
            val usageResult = granter.isGranted(packageName, "android.permission.PACKAGE_USAGE_STATS")
            val statsResult = granter.isGranted(packageName, "android.permission.BATTERY_STATS")
            val logResult = granter.isGranted(packageName, "android.permission.READ_LOGS")
            val settingsResult = granter.isGranted(packageName, "android.permission.WRITE_SETTINGS")

            _permissionStates.value = mapOf(
                "android.permission.REQUEST_INSTALL_PACKAGES" to installResult,
                "android.permission.WRITE_SECURE_SETTINGS" to secureResult,
                "android.permission.WRITE_SETTINGS" to settingsResult,
                "android.permission.MANAGE_EXTERNAL_STORAGE" to storageResult,
                "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" to batteryResult,
                "android.permission.SYSTEM_ALERT_WINDOW" to overlayResult,
                "android.permission.POST_NOTIFICATIONS" to notifyResult,
                "android.permission.PACKAGE_USAGE_STATS" to usageResult,
                "android.permission.BATTERY_STATS" to statsResult,
                "android.permission.READ_LOGS" to logResult
            )

            _grantingPackage.value = null
        }
    }

    private fun connectToDevice(ip: String, port: Int) {
        // Found devices are ignored while _isConnected is true, which is from a successful connect
        // until resetSession clears it.
        if (_isConnected.value) return

        viewModelScope.launch {
            Log.d("PermissionVM", "Device found at $ip:$port. Connecting...")
            val success = granter.connect(ip, port)
            if (success) {
                _isConnected.value = true
                scanner.stopScan()
                // resetSession runs in its own coroutine. Once granter.settle() returns, it clears
                // the connected flag, resets the granter and starts scanning again.
                resetSession()
            }
        }
    }

    fun selectPackage(packageName: String) {
        // Selection only works while _isConnected is true, which happens after a successful
        // connect.
        if (!_isConnected.value) return
        _selectedPackage.value = packageName
        requestPermissions(packageName)
    }

    // Restarts the scan every 15 seconds while no device is connected
    private fun startScanLoop() {
        viewModelScope.launch {
            scanner.startScan()
            // Runs until viewModelScope is cancelled, and restarts the scan only while _isConnected
            // is false.
            while (true) {
                delay(15000)
                if (!_isConnected.value) {
                    Log.d("PermissionVM", "Restarting scan check...")
                    scanner.stopScan()
                    kotlinx.coroutines.delay(1000)
                    scanner.startScan()
                }
            }
        }
    }

    fun grantPermission(packageName: String, permission: String, revoke: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            _grantingPackage.value = permission

            // revoke is inverted into the grant flag, so revoke = true asks setGrant to remove the
            // permission. On failure the states stay untouched and only the busy marker is
            // cleared.
            val success = granter.setGrant(packageName, permission, !revoke)
            if (!success) {
                _grantingPackage.value = null
                return@launch
            }

            delay(800)

            // After the 800 ms pause the permission is read back, and only its entry changes, in a
            // copied map. Assigning a new map lets the StateFlow emit, while an equal map would
            // not.
            val verified = granter.isGranted(packageName, permission)
            val currentStates = _permissionStates.value.toMutableMap()
            currentStates[permission] = verified
            _permissionStates.value = currentStates

            // A revoke that still reads as granted raises a pending request with the text after
            // the last dot, so android.permission.READ_LOGS becomes READ_LOGS.
            if (revoke && verified) {
                _pendingRequest.value = permission.substringAfterLast(".")
            }

            _grantingPackage.value = null
        }
    }

    private fun resetSession() {
        viewModelScope.launch {
            granter.settle()
            _isConnected.value = false
            granter.reset()
            scanner.startScan()
        }
    }

    /**
     * Clearing the ViewModel cancels viewModelScope, which ends the scan loop. This method also
     * stops the current scan and resets the granter.
     */
    override fun onCleared() {
        super.onCleared()
        scanner.stopScan()
        granter.reset()
    }
}
