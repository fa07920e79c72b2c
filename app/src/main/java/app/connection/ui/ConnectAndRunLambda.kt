/*
 * Pairs a view model with a callback; invoking it calls prepareSetup first, then the block.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

import kotlinx.coroutines.CoroutineScope

private data class ConnectAndRunLambda(
    private val viewModel: AdbViewModel,
    private val block: () -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.prepareSetup()
        block()
    }
}
