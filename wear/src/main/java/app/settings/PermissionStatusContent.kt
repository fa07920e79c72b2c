/*
 * Renders one permission row chosen by an integer kind. Kind 0 draws a bold, uppercase text
 * status, and any other kind hands a label, the granted flag and an icon to statusChip. The
 * granted flag feeds every branch. Install packages and system tweaks each get their own string
 * and icon.
 */
package app.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import com.selmelia.wearload.R
import java.util.Locale

class PermissionStatusContent(
    val kind: Int,
    val granted: Boolean,
) {
    @Composable
    fun Content() {
        when (kind) {
            0 -> {
                val statusText = if (granted) {
                    // Locale.ROOT keeps the uppercasing the same on every device locale, so rules
                    // such as the Turkish dotted i do not change the status text.
                    stringResource(R.string.permission_granted).uppercase(Locale.ROOT)
                } else {
                    stringResource(R.string.permission_not_granted).uppercase(Locale.ROOT)
                }
                // Opaque green when granted, opaque red when not.
                Text(
                    text = statusText,
                    color = Color(if (granted) 0xFF00FF9D else 0xFFFF3D00),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Kind 1 is install packages. Kind 2 and any unexpected value, such as -1, fall to the
            // else branch, so an unknown kind still draws the system-tweaks row and never fails.
            1 -> statusChip(
                stringResource(R.string.settings_permission_install_packages),
                granted,
                Icons.Rounded.InstallMobile,
            )

            else -> statusChip(
                stringResource(R.string.settings_permission_system_tweaks),
                granted,
                Icons.Rounded.AdminPanelSettings,
            )
        }
    }
}
