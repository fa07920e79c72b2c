/*
 * Because it is a data class, two wrappers over one view model are equal.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

private data class IpAddressChangeRefAlt(
    private val viewModel: AdbViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setIp(value)
}
