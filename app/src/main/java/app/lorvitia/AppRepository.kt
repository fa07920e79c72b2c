package app.lorvitia

import android.content.Context
import com.selmelia.wearload.AppInfoEntity
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * Repository for managing app information.
 *
 * @param appInfoDao DAO for accessing the app_info table.
 * @param context The application context.
 */
class AppRepository(
    private val appInfoDao: AppInfoDao,
    private val context: Context
) {
    /**
     * Flow of all app info entries from the database.
     */
    val appInfos: Flow<List<AppInfoEntity>> = appInfoDao.observeApps()
    /**
     * Insert or update a single app info entry.
     */
    suspend fun saveAppInfo(
        packageName: String,
        label: String,
        versionName: String?,
        installTime: Long?,
        iconPath: String?,
        size: Long?
    ) {
        val appInfo = AppInfoEntity(
            packageName = packageName,
            label = label,
            versionName = versionName,
            installTime = installTime,
            iconPath = iconPath,
            size = size
        )
        appInfoDao.insert(appInfo)
    }

    /**
     * Get a one-shot snapshot of the stored app info (not a Flow).
     */
    suspend fun getAllApps() = appInfoDao.getAllApps()

    //Finds the apps whose label or package name contains the query.
    suspend fun findAppInfo(query: String?): List<AppInfoEntity> {
        return appInfoDao.searchApps(query.orEmpty())
    }

    //Syncs the app repository with a fresh list of requested packages.
    //this will fetch all current apps, remove the ones not needed, and clean up old icons.
    suspend fun syncApps(requestedPackages: List<String>) {
        val allStoredApps = appInfoDao.getAllPackageNames()
        // Any stored package not present in the requested list is removed; an empty request list
        // removes every stored app.
        val packagesToRemove = allStoredApps.filterNot { it in requestedPackages }
        // Returning early skips the delete call and file work when nothing changed.
        if (packagesToRemove.isEmpty()) return
        // Database rows are deleted before icon files, so a failure deleting a file leaves no row
        // pointing at it.
        appInfoDao.deleteByPackageNames(packagesToRemove)
        // Icons are stored as "<package>.png" in filesDir; a missing file just makes delete return
        // false.
        packagesToRemove.forEach {pkg ->
            File(context.filesDir, "$pkg.png").delete()
        }
    }


    //Deletes the icon files of all stored apps; the rows stay.
    suspend fun deleteAllIcons() {
        appInfoDao.getAllPackageNames().forEach { pkg -> File(context.filesDir, "$pkg.png").delete() }
    }

    //Wipes all app info from the database.
    //Also deletes all the icon files used by those apps.
    suspend fun clearAllApps() {
        // The package list is read before clearAll, since afterwards there would be no names left
        // to find the icon files.
        val allStoredApps = appInfoDao.getAllPackageNames()
        appInfoDao.clearAll()
        allStoredApps.forEach { pkg ->
            File(context.filesDir, "$pkg.png").delete()
        }
    }
}
