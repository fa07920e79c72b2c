/*
 * Room table row for one app, keyed by packageName so each package appears at most once.
 */
package com.selmelia.wearload

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wear_app_info")
data class AppInfoEntity(
    @PrimaryKey val packageName: String,
    val label: String,
    val versionName: String?,
    val installTime: Long?,
    val iconPath: String? = null,
    val size: Long? = 0L
)
