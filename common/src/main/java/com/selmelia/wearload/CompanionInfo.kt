/*
 * Serializable pair of a version name and an integer version code.
 */
package com.selmelia.wearload

import kotlinx.serialization.Serializable

@Serializable
data class CompanionInfo(
    val versionName: String,
    val versionCode: Int,
)
