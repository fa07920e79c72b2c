package app.filemanager

/**
 * How a file's package stands against the apps installed on the watch.
 */
enum class InstallStatus {
    NOT_INSTALLED,
    UPDATE_AVAILABLE,
    INSTALLED
}
