package app.lorvitia

import com.selmelia.wearload.AppInfoEntity
import com.selmelia.wearload.filemanager.database.AppFileInfo

/**
 * One search result: an app on the watch or a package file on the phone.
 */
sealed class ScanTarget {
    /**
     * The class is sealed, so a when over App and File is exhaustive.
     */
    data class App(val appInfo: AppInfoEntity) : ScanTarget()
    data class File(val fileInfo: AppFileInfo) : ScanTarget()
}
