/*
 * Renders one page of the home pager from the state holders that MainScreen passes in. Page 0
 * switches between the settings screen and the tweaks unlock card according to screenName. Page 1
 * shows connection status and can ask for a page change through targetPage. Page 2 shows server
 * status, and any other page index draws nothing.
 */
package app.normenia

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import app.settings.connectionStatus
import app.settings.serverStatus
import app.settings.settingsScreen
import app.settings.tweaksUnlockCard
import app.wifi.WifiState

@Composable
fun PagerScope.HomePagerContent(
    page: Int,
    screenName: MutableState<String>,
    context: Context,
    installAllowed: MutableState<Boolean>,
    tweaksAllowed: MutableState<Boolean>,
    message: MutableState<String>,
    progress: State<WearableTransferProgress>,
    intent: State<Intent?>,
    status: MutableState<WifiState>,
    isServerRunning: MutableState<Boolean>,
    targetPage: MutableIntState,
    ipAddress: MutableState<String?>
) {
    when (page) {
        0 -> {
            // Keying on screenName throws away the remembered state of the previous screen when
            // the user switches between settings and the card.
            key(screenName.value) {
                if (screenName.value == "settings") {
                    settingsScreen {
                        screenName.value = "main"
                    }
                } else {
                    tweaksUnlockCard(installAllowed.value, tweaksAllowed.value) {
                        screenName.value = "settings"
                    }
                }
            }
        }
        // The callback writes the requested page index into targetPage, and MainScreen watches
        // that value to scroll the pager.
        1 -> connectionStatus(
            message.value,
            progress.value,
            intent.value,
            status.value,
            isServerRunning.value,
            context
        ) { targetPage.intValue = it }
        2 -> serverStatus(
            isServerRunning.value,
            ipAddress.value,
            status.value,
            context
        )
    }
}
