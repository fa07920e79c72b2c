package app.filemanager

/**
 * Outcome of processing one file during a scan.
 */
enum class ProcessResult {
    SUCCESS,
    SKIPPED,
    ERROR
}
