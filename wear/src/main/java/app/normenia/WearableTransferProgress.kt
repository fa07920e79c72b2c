/*
 * Holds the visibility, fraction, text and error flag of a transfer's progress.
 */
package app.normenia

data class WearableTransferProgress(
    val isVisible: Boolean = false,
    val progress: Float = 0f,
    val message: String = "",
    val isError: Boolean = false
)
