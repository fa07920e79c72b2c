package com.selmelia.wearload

import kotlinx.serialization.Serializable

// Классы для событий от сервера
@Serializable
sealed class ServerEvent {
    // The SSE event name the phone dispatches on; a getter, so it is not serialized
    val eventName: String
        get() = when (this) {
            is InstallStarted -> "INSTALL_STARTED"
            is InstallFinished -> "INSTALL_FINISHED"
            is AppUninstalled -> "APP_UNINSTALLED"
        }

    /**
     * Renaming or moving these classes changes the type name written into serialized events.
     */
    @Serializable data class InstallStarted(val fileName: String) : ServerEvent()
    @Serializable data class InstallFinished(val success: Boolean, val message: String) : ServerEvent()
    @Serializable data class AppUninstalled(val packageName: String, val success: Boolean) : ServerEvent()
}
