package com.selmelia.wearload.filemanager.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A package file in Downloads with the details parsed from it; one row of managed_files.
 */
@Entity(tableName = "managed_files")
data class AppFileInfo(
    @PrimaryKey val filePath: String,
    val appName: String,
    val packageName: String?,
    val versionName: String?,
    val targetSdk: Int?,
    val format: String,
    val fileSize: Long,
    val downloadTimestamp: Long,
    val previewPath: String?,
    val isArchive: Boolean
)
