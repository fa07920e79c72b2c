package app.permission

import android.content.Context
import app.lorvitia.AdbManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Reads and changes a watch package's permissions over the ADB connection. */
class PermissionGranter(context: Context) {
    /**
     * Holds the ADB connection for this instance; reset() tears it down.
     */
    private val adb = AdbManager(context)

    suspend fun connect(ip: String, port: Int): Boolean = adb.connect(ip, port)

    // The package manager lists each requested permission as "<name>: granted=<true|false>".
    suspend fun isGranted(packageName: String, permission: String): Boolean =
        adb.shell("dumpsys package $packageName").contains("$permission: granted=true")

    // The view model passes the state the switch asks for: true grants, false revokes.
    suspend fun setGrant(packageName: String, permission: String, grant: Boolean): Boolean =
        !adb.shell("pm ${if (grant) "grant" else "revoke"} $packageName $permission").startsWith("Ошибка")

    /** Returns once the connection has ended. */
    suspend fun settle() {
        // Polls once a second, so it returns up to a second after the disconnect, and at once if
        // already disconnected.
        while (adb.isConnected()) delay(1000)
    }

    fun reset() {
        // The disconnect runs in its own IO scope, so reset returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch { adb.disconnect() }
    }
}
