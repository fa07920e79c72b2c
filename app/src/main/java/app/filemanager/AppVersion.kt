/*
 * Matches a managed file to the watch's installed apps by package name, then compares version
 * names numerically to choose an install status.
 */
package app.filemanager

import com.selmelia.wearload.AppInfoEntity

fun ManagedFileInfo.resolveWatchStatus(installedApps: List<AppInfoEntity>): ManagedFileWithStatus {
    val matchingApp = installedApps.find { it.packageName == packageName }
    val status = when {
        matchingApp == null -> InstallStatus.NOT_INSTALLED
        // An update is reported only when both version names exist and the file's is higher; a
        // missing name on either side counts as installed.
        versionName != null && matchingApp.versionName != null ->
            if (compareVersions(versionName, matchingApp.versionName) > 0) InstallStatus.UPDATE_AVAILABLE
            else InstallStatus.INSTALLED
        else -> InstallStatus.INSTALLED
    }
    return ManagedFileWithStatus(this, status, matchingApp)
}

fun compareVersions(version1: String, version2: String): Int {
    // Non-numeric pieces are dropped and the shorter list is padded with zeros, so "1.2-beta"
    // against "1.2.0" compares [1,2] with [1,2,0] and returns 0.
    val v1Parts = version1.split(*charArrayOf('.', '-')).mapNotNull { it.toIntOrNull() }
    val v2Parts = version2.split(*charArrayOf('.', '-')).mapNotNull { it.toIntOrNull() }
    val maxLength = maxOf(v1Parts.size, v2Parts.size)
    for (i in 0 until maxLength) {
        val v1Part = v1Parts.getOrElse(i) { 0 }
        val v2Part = v2Parts.getOrElse(i) { 0 }
        if (v1Part < v2Part) return -1
        if (v1Part > v2Part) return 1
    }
    return 0
}
