package com.selmelia.wearload

import kotlinx.serialization.Serializable

// Классы для событий от сервера
@Serializable
sealed class ServerEvent {
    /**
     * Renaming or moving these classes changes the type name written into serialized events.
     */
    @Serializable data class InstallStarted(val fileName: String) : ServerEvent()
    @Serializable data class InstallFinished(val success: Boolean, val message: String) : ServerEvent()
    @Serializable data class AppUninstalled(val packageName: String, val success: Boolean) : ServerEvent()
}
