/*
 * Room DAO over managed_files. It offers a REPLACE insert keyed by filePath, full and per-path
 * deletes, a substring search, and a Flow of all rows; both reads list the newest download first.
 */
package com.selmelia.wearload.filemanager.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ManagedFileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: AppFileInfo)

    @Query("DELETE FROM managed_files")
    suspend fun deleteAll()

    @Query("DELETE FROM managed_files WHERE filePath IN (:filePaths)")
    suspend fun deleteByPaths(filePaths: List<String>)

    /**
     * An empty term matches every row, since appName is never null and the pattern becomes '%%'.
     */
    @Query("SELECT * FROM managed_files WHERE appName LIKE '%' || :term || '%' OR packageName LIKE '%' || :term || '%' ORDER BY downloadTimestamp DESC")
    suspend fun searchFiles(term: String): List<AppFileInfo>

    @Query("SELECT * FROM managed_files ORDER BY downloadTimestamp DESC")
    fun observeFiles(): Flow<List<AppFileInfo>>
}
