package app.filemanager

import com.selmelia.wearload.AppInfoEntity

/**
 * Represents a managed file together with its installation status on the watch.
 */
data class ManagedFileWithStatus(
    val managedFileInfo: ManagedFileInfo,
    val watchStatus: InstallStatus,
    val watchAppInfo: AppInfoEntity?
)
