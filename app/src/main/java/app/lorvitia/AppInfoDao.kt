/*
 * Room queries on the wear_app_info table: a live list, reads, a search, inserts that replace
 * existing rows, and deletes.
 */
package app.lorvitia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selmelia.wearload.AppInfoEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface AppInfoDao {

    @Query("SELECT * FROM wear_app_info ORDER BY installTime DESC")
    fun observeApps(): Flow<List<AppInfoEntity>>

    @Query("SELECT packageName FROM wear_app_info")
    suspend fun getAllPackageNames(): List<String>

    @Query("SELECT * FROM wear_app_info")
    suspend fun getAllApps(): List<AppInfoEntity>

    /**
     * A substring match on label or package name. The % and _ wildcards in pattern are not
     * escaped, and an empty pattern matches every row.
     */
    @Query("SELECT * FROM wear_app_info WHERE label LIKE '%' || :pattern || '%' OR packageName LIKE '%' || :pattern || '%' ORDER BY installTime DESC")
    suspend fun searchApps(pattern: String): List<AppInfoEntity>

    /**
     * A row that conflicts on a key is deleted and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(app: AppInfoEntity)

    @Query("DELETE FROM wear_app_info")
    suspend fun clearAll()

    @Query("DELETE FROM wear_app_info WHERE packageName IN (:packageNames)")
    suspend fun deleteByPackageNames(packageNames: List<String>)
}
