/*
 * Serializable record of a package's name, label, version, optional icon bytes, size and install
 * time. The equals and hashCode overrides compare the icon array by its contents, where the
 * data-class defaults would compare it by reference.
 */
package com.selmelia.wearload

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val packageName: String,
    val label: String,
    val versionName: String,
    val icon: ByteArray?,
    val size: Long, 
    val installTime: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppInfo

        if (packageName != other.packageName) return false
        if (label != other.label) return false
        if (versionName != other.versionName) return false
        if (size != other.size) return false
        if (installTime != other.installTime) return false
        // Two null icons match, but a null icon never matches a present one.
        if (icon != null) {
            if (other.icon == null) return false
            if (!icon.contentEquals(other.icon)) return false
        } else if (other.icon != null) return false

        return true
    }

    /**
     * Mixes the same fields that equals checks, so equal objects hash alike; a null icon adds 0.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + versionName.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + installTime.hashCode()
        result = 31 * result + (icon?.contentHashCode() ?: 0)
        return result
    }
}
