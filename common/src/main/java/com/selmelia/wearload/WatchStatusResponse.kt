/*
 * Serializable watch status reply; every field is required, having no default.
 */
package com.selmelia.wearload

import kotlinx.serialization.Serializable

@Serializable
data class WatchStatusResponse(
    val app: String,
    val status: String,
    val device: String,
    val freeSpace: Long,
    val totalSpace: Long
)
