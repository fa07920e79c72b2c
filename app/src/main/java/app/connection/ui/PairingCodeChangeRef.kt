/*
 * A callable that hands each edited string straight to the view model's setCode.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

private data class PairingCodeChangeRef(
    private val viewModel: AdbViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setCode(value)
}
