/*
 * A callable that forwards each edited port string to the view model's setPort.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

private data class PortChangeRef(
    private val viewModel: AdbViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setPort(value)
}
