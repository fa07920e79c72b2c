package app.permission

import android.content.Context
import app.lorvitia.AdbManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Reads and sets a watch package's permissions over the ADB connection of [AdbManager].
 */
class PermissionGranter(context: Context) {
    private val adb = AdbManager(context)

    suspend fun connect(ip: String, port: Int): Boolean = adb.connect2(ip, port)

    /**
     * REQUEST_INSTALL_PACKAGES is an app op (AdbManager.checkPermission); the others are read from
     * the package's "permission: granted=…" lines.
     */
    suspend fun isGranted(packageName: String, permission: String): Boolean {
        if (permission == "android.permission.REQUEST_INSTALL_PACKAGES") return adb.checkPermission(packageName)
        return adb.shell("dumpsys package $packageName").lines().any { it.trim() == "$permission: granted=true" }
    }

    suspend fun setGrant(packageName: String, permission: String, revoke: Boolean): Boolean {
        val result = adb.shell("pm ${if (revoke) "revoke" else "grant"} $packageName $permission")
        return !result.startsWith("Ошибка") && !result.contains("Exception")
    }

    /** Returns once the connection has ended. */
    suspend fun settle() {
        while (adb.isConnected()) delay(1000)
    }

    fun reset() {
        runBlocking { adb.disconnect() }
    }
}
