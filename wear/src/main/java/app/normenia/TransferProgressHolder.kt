package app.normenia

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the shared transfer progress; it starts from the default progress value.
 */
object TransferProgressHolder {
    val progress = MutableStateFlow(WearableTransferProgress())

    /**
     * Replaces the current progress and notifies collectors of progress.
     */
    fun updateTransferState(state: WearableTransferProgress) {
        // An equal value causes no notification, because a StateFlow skips values equal to the
        // current one.
        progress.value = state
    }
}
