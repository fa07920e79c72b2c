package com.selmelia.wearload

import kotlinx.serialization.Serializable

/**
 * An entry of the app manifest: a package name and its last update time.
 */
@Serializable
data class AppManifestItem(
    val packageName: String,
    val updateTime: Long
)
