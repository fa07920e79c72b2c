package app.lorvitia

/**
 * Data class representing the progress of a file transfer operation.
 * @property currentFile The name of the file currently being transferred.
 * @property progress The transfer progress.
 * @property speed The transfer speed.
 * @property remainingTime The remaining time.
 * @property isVisible Whether the progress indicator should be visible.
 */
data class TransferProgress(
    val currentFile: String = "",
    val progress: Float = 0f,
    val speed: String = "",
    val remainingTime: String = "",
    val isVisible: Boolean = false
)
