/*
 * A data-class callable: two built over one view model are equal, and each calls setPort.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

private data class PortChangeRefAlt(
    private val viewModel: AdbViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setPort(value)
}
