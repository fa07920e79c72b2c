package com.selmelia.wearload

/**
 * Omitted size defaults to zero rather than null; omitted iconPath stays null.
 */
data class AppInfoEntity(
    val packageName: String,
    val label: String,
    val versionName: String?,
    val installTime: Long?,
    val iconPath: String? = null,
    val size: Long? = 0L
)
