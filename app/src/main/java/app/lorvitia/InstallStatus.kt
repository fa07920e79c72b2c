package app.lorvitia

/**
 * The watch client's state as the settings drawer shows it.
 */
enum class InstallStatus {
    /**
     * CHECKING is the starting value and is set again at the start of every install check.
     */
    CHECKING,
    NOT_INSTALLED,
    INSTALLED
}
