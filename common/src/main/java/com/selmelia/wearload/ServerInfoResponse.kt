/*
 * Serializable server address reply; every field except ip and port defaults when missing.
 */
package com.selmelia.wearload

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfoResponse(
    val ip: String,
    val port: Int,
    val wifiEnabled: Boolean = false,
    val ssid: String? = null,
    val allIps: List<String> = emptyList()
)
