package app.settings

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Density
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListState
import app.normenia.generateServerQrCode
import app.wifi.WifiState
import com.selmelia.wearload.SystemTweaksManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Kind 0 opens the Wi-Fi settings, 1 stops the server, 2 enables Wi-Fi, 3 connects Wi-Fi (the
 * settings again) and any other kind starts the server.
 */
class ContextAction(private val context: Context, private val kind: Int) : () -> Unit {
    /**
     * A fresh intent is built on every call, so setAction never carries over from one tap to the
     * next.
     */
    override fun invoke() {
        // setClassName with a context targets the service by class name inside this app's own
        // package.
        val server = Intent().setClassName(context, "com.selmelia.wearload.server.ServerService")
        when (kind) {
            1 -> context.startService(server.setAction("com.selmelia.wearload.STOP_SERVER"))
            // Apps targeting API 29 and later cannot switch Wi-Fi on themselves; the settings open instead
            2 -> @Suppress("DEPRECATION")
                // setWifiEnabled returns false when the switch is refused; only then are the Wi-Fi
                // settings opened through kind 0.
                if (!(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(true)) ContextAction(context, 0)()
            // NEW_TASK lets a context that is not an activity start the settings screen.
            0, 3 -> context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> context.startService(server.setAction("com.selmelia.wearload.START_SERVER"))
        }
    }
}

/**
 * Stops a running server; otherwise starts it, or only shows the toast while Wi-Fi is not connected.
 */
class ServerToggleClick(
    private val isServerRunning: Boolean,
    private val context: Context,
    private val wifiState: WifiState,
    private val connectToWifiToast: String,
) : () -> Unit {
    override fun invoke() {
        // Order matters: a running server is stopped even without Wi-Fi, and only starting needs a
        // connection. Checking, Disabled and NotConnected all get the toast.
        when {
            isServerRunning -> ContextAction(context, 1)()
            wifiState != WifiState.Connected -> Toast.makeText(context, connectToWifiToast, Toast.LENGTH_SHORT).show()
            else -> ContextAction(context, 4)()
        }
    }
}

/** Starts the waiting install confirmation. */
class IntentClick(private val intent: Intent, private val context: Context) : () -> Unit {
    override fun invoke() {
        // addFlags changes the intent object passed in, so the caller's intent carries the flag
        // afterwards.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Kind 2 asks for the first page, any other kind for the last one. */
class NavigateClick(private val onNavigate: (Int) -> Unit, private val kind: Int) : () -> Unit {
    /**
     * The left edge zone passes kind 2 and gets page 0; the right zone passes 3 and gets page 2.
     */
    override fun invoke() = onNavigate(if (kind == 2) 0 else 2)
}

/** Flips a boolean state. */
class StateToggle(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}

/** The status chips show a state only; a tap does nothing. */
class ChipClick : () -> Unit {
    override fun invoke() = Unit
}

/** Initial values of the settings screen's saveable states, by their index there. */
class SavedStateInit(private val kind: Int) : () -> Any {
    /**
     * Indices 12 to 14 are floats and 11 and 15 are booleans. 16, 17 and any unknown index get an
     * int, so a wrong index yields a state that the caller's cast rejects.
     */
    override fun invoke(): Any = when (kind) {
        12, 13, 14 -> mutableFloatStateOf(0f)
        11, 15 -> mutableStateOf(false)
        else -> mutableIntStateOf(0)
    }
}

@Composable
fun chipStateLabel(isActive: Boolean) = PermissionStatusContent(0, isActive).Content()

@Composable
fun chipStateIcon(icon: ImageVector?, isActive: Boolean) {
    // A null icon leaves the chip's icon slot empty instead of failing.
    icon?.let { StatusChipContent(it, isActive).Content() }
}

@Composable
fun intentButtonContent() = SettingsComposables.confirmInstallLabel()

/**
 * Builds the QR code of the running server's address, and shows the URL when there is none.
 */
suspend fun updateQrCode(
    isServerRunning: Boolean,
    ipAddress: String?,
    qrBitmap: MutableState<Bitmap?>,
    showUrl: MutableState<Boolean>,
) {
    // The QR bitmap is built on Dispatchers.Default, off the main thread. A stopped server or a
    // missing address clears it to null.
    qrBitmap.value = if (isServerRunning && ipAddress != null) {
        withContext(Dispatchers.Default) { generateServerQrCode(ipAddress) }
    } else {
        null
    }
    // The URL view is forced only when the server is running without a bitmap. A running server
    // with a null address lands here too, and stopping always clears the flag.
    showUrl.value = isServerRunning && qrBitmap.value == null
}

suspend fun CoroutineScope.loadSettings(
    resolver: ContentResolver,
    loadedState: MutableState<Boolean>,
    physicalDensity: MutableFloatState,
    currentDensity: MutableFloatState,
    densityDraft: MutableFloatState,
    userRotation: MutableIntState,
) = LoadTweaksState(resolver, loadedState, physicalDensity, currentDensity, densityDraft, userRotation)(this)

/**
 * While a test is requested, the draft density is shown for 15 seconds, then the current one comes
 * back unless the test was confirmed or cancelled first.
 */
suspend fun CoroutineScope.applySettings(
    resolver: ContentResolver,
    testRequested: MutableState<Boolean>,
    secondsLeft: MutableIntState,
    currentDensity: MutableFloatState,
    densityDraft: MutableFloatState,
) {
    // Returning at once on false makes the run that starts when the flag is cleared a no-op.
    if (!testRequested.value) return
    // The draft is written once per second, fifteen times, so a slider move during the test shows
    // within about a second.
    secondsLeft.intValue = 15
    while (secondsLeft.intValue > 0) {
        SystemTweaksManager.setDensity(resolver, densityDraft.floatValue.toInt())
        // Cancellation arrives at this delay and ends the call, so a cancelled run never reaches
        // the restore step below.
        delay(1000)
        // Decrementing after the wait makes the count read 15 for the whole first second.
        secondsLeft.intValue--
    }
    // Not cancellable: clearing the request restarts the effect that runs this
    withContext(NonCancellable) { ApplyDensity(resolver, testRequested, currentDensity, densityDraft, 1)(this) }
}

@Composable
fun settingsContent(
    listState: ScalingLazyListState,
    densityDraft: MutableFloatState,
    testRequested: MutableState<Boolean>,
    density: Density,
    scope: CoroutineScope,
    resolver: ContentResolver,
    physicalDensity: MutableFloatState,
    currentDensity: MutableFloatState,
    secondsLeft: MutableIntState,
    userRotation: MutableIntState,
    onBack: () -> Unit,
) {
    ScalingLazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        content = AdvancedSettingsContent(
            densityDraft, testRequested, density, scope, resolver,
            physicalDensity, currentDensity, secondsLeft, userRotation, onBack,
        ),
    )
}
