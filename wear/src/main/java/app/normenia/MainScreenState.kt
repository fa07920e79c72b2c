/*
 * Fills the main screen's Compose states from three sources: a polling loop for the phone and
 * Wi-Fi, a receiver for server status broadcasts, and a single read of two permissions. Each
 * function only writes into MutableState objects the caller owns. watchPhoneConnection never
 * returns by itself, so it needs a coroutine that is cancelled when the screen goes away.
 * observeServerState must run inside a DisposableEffect so that its receiver is unregistered on
 * dispose.
 */
package app.normenia

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import app.wifi.WifiState
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

/**
 * Looks at the connected phone and the Wi-Fi state every few seconds while the main screen is shown.
 */
suspend fun watchPhoneConnection(
    context: Context,
    readyMessage: String,
    defaultPhoneMessage: String,
    isPhoneConnected: MutableState<Boolean>,
    message: MutableState<String>,
    status: MutableState<WifiState>,
) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    while (true) {
        // Any failure of the Wearable lookup counts as no phone, and only the first connected node
        // is shown.
        val phone = runCatching { Wearable.getNodeClient(context).connectedNodes.await().firstOrNull() }.getOrNull()
        isPhoneConnected.value = phone != null
        message.value = phone?.displayName ?: defaultPhoneMessage
        // activeNetwork can be null, which gives null capabilities and so NotConnected while Wi-Fi
        // is on.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Disabled is tested first, so a switched-off radio never shows as NotConnected.
        status.value = when {
            !wifiManager.isWifiEnabled -> WifiState.Disabled
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> WifiState.Connected
            else -> WifiState.NotConnected
        }
        // The loop ends only here, when the calling coroutine is cancelled during the 3 s wait.
        delay(3000)
    }
}

/**
 * Follows the server's status broadcasts: running with its address, or stopped.
 */
fun DisposableEffectScope.observeServerState(
    context: Context,
    isServerRunning: MutableState<Boolean>,
    ipAddress: MutableState<String?>,
    isPhoneConnected: MutableState<Boolean>,
): DisposableEffectResult {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A STOPPED broadcast and a STATUS broadcast with is_error true both count as stopped
            // and clear the address.
            val running = intent.action == "com.selmelia.wearload.SERVER_STATUS" &&
                !intent.getBooleanExtra("is_error", false)
            isServerRunning.value = running
            ipAddress.value = if (running) intent.getStringExtra("server_ip") else null
        }
    }
    val filter = IntentFilter("com.selmelia.wearload.SERVER_STATUS")
    filter.addAction("com.selmelia.wearload.SERVER_STOPPED")
    // The receiver is not exported, so other apps cannot deliver these actions to it.
    ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    return onDispose { context.unregisterReceiver(receiver) }
}

/**
 * Reads the two permissions the settings page shows: installing packages and the system tweaks.
 */
fun loadSettings(context: Context, installAllowed: MutableState<Boolean>, tweaksAllowed: MutableState<Boolean>) {
    // Reads the "install unknown apps" access that is granted to this app.
    installAllowed.value = context.packageManager.canRequestPackageInstalls()
    tweaksAllowed.value = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
        PackageManager.PERMISSION_GRANTED
}
