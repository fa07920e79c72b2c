/*
 * Shared composable lambdas for the connection dashboard. One draws a bare close icon. The other
 * two each fill a row with an 18dp icon, an 8dp gap and a label. Because they are top-level
 * values, callers pass the same instance on every use instead of building a new lambda.
 */
package app.connection.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val closeIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null)
}

/**
 * The RowScope receiver means this can only be placed in a Row-based slot, such as a button's
 * content, where the items line up in order.
 */
internal val qrScanButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("QR Scan")
}

internal val enterIpButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Keyboard, null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Enter IP")
}
