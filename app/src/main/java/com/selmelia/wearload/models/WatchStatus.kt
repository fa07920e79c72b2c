/*
 * Immutable, serializable snapshot of a watch's server and network state.
 */
package com.selmelia.wearload.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default; lastUpdated takes the clock time at construction.
 */
@Serializable
data class WatchStatus(
    val serverRunning: Boolean = false,
    val ipAddress: String? = null,
    val wifiSsid: String? = null,
    val port: Int = 8080,
    val deviceModel: String? = null,
    val lastUpdated: Long = System.currentTimeMillis()
)
