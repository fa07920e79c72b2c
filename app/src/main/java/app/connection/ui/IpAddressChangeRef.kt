/*
 * A callable wrapper that forwards each new IP text to viewModel.setIp.
 */
package app.connection.ui

import app.lorvitia.AdbViewModel

private data class IpAddressChangeRef(
    private val viewModel: AdbViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setIp(value)
}
