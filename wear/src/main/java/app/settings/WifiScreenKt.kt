/*
 * Builds the watch's Compose views for the phone connection status, the local server, a settings
 * list with an unlock gesture, and a display settings screen. Each composable chooses what to draw
 * from plain inputs such as the phone name, transfer progress, WifiState and the server flag.
 * Clicks go to small handler objects that are remembered and built from those same inputs. Local
 * state sits in remember or rememberSaveable holders that are passed by reference into helpers and
 * LaunchedEffect blocks, so the layout and those effects read and write the same objects.
 */
package app.settings

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import app.normenia.WearableTransferProgress
import app.wifi.WifiState
import com.selmelia.wearload.R

/**
 * Connection status section with progress
 */
@Composable
fun connectionStatus(
    connectedPhoneName: String,
    progressState: WearableTransferProgress,
    intent: Intent?,
    wifiState: WifiState,
    isServerRunning: Boolean,
    context: Context,
    onNavigate: (Int) -> Unit,
) {
    // Resolved here during composition because stringResource is composable and cannot be called
    // from a click handler; the resolved text is handed to ServerToggleClick.
    val connectToWifiToast = stringResource(R.string.main_connect_to_wifi_toast)
    // Read once so the ring colour, the centre text and the message row all use the same error
    // flag in this recomposition.
    val isProgressError = progressState.isError
    val primaryColor = Color(0xFF00BFFF)

    // The two 40dp edge boxes overlay the column, and the column's 40dp horizontal padding keeps
    // its content out of those tap zones. Their handlers are remembered with no keys, so they keep
    // the first onNavigate they received even if a later recomposition passes a different lambda.
    Box(modifier = Modifier.fillMaxSize()) {
        // Tap zone on the left edge
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(40.dp)
                .align(Alignment.CenterStart)
                .clickable(onClick = remember { NavigateClick(onNavigate, 2) }),
            contentAlignment = Alignment.Center,
        ) {
            // The arrow has a null contentDescription, so accessibility services do not announce
            // it as a separate element.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = primaryColor.copy(alpha = 0.5f),
            )
        }

        // Tap zone on the right edge
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(40.dp)
                .align(Alignment.CenterEnd)
                .clickable(onClick = remember { NavigateClick(onNavigate, 3) }),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = primaryColor.copy(alpha = 0.5f),
            )
        }

        // The Column fills the whole Box but is centred both ways, so a short stack of name, icons
        // and status sits in the middle of the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The name is shown unchanged; an empty string still takes up the 8dp bottom padding.
            Text(
                text = connectedPhoneName,
                modifier = Modifier.padding(bottom = 8.dp),
                color = primaryColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )

            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only Connected gets the accent colour; Checking, Disabled and NotConnected are
                // all drawn gray.
                val wifiIconColor = if (wifiState == WifiState.Connected) {
                    primaryColor
                } else {
                    Color.Gray
                }
                // Only Disabled switches to the WifiOff glyph, so NotConnected shows the normal
                // Wifi glyph in gray, which tells the two states apart.
                val wifiIcon = if (wifiState == WifiState.Disabled) Icons.Rounded.WifiOff else Icons.Rounded.Wifi
                // The tap handler is keyed on context only, so it is rebuilt just when a different
                // context is passed in.
                Icon(
                    imageVector = wifiIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(34.dp)
                        .clickable(onClick = remember(context) { ContextAction(context, 0) }),
                    tint = wifiIconColor,
                )
                Spacer(modifier = Modifier.width(20.dp))
                val cloudIconColor =
                    if (isServerRunning) primaryColor else Color.Gray
                Icon(
                    imageVector = Icons.Rounded.Cloud,
                    contentDescription = null,
                    modifier = Modifier
                        .size(34.dp)
                        .clickable(
                            onClick = remember(isServerRunning, context, wifiState, connectToWifiToast) {
                                // Every value this handler captures is also a remember key, so a
                                // change in the server flag, wifi state, context or toast text
                                // builds a new handler instead of keeping stale values.
                                ServerToggleClick(isServerRunning, context, wifiState, connectToWifiToast)
                            },
                        ),
                    tint = cloudIconColor,
                )
            }

            // Show progress or ready status
            if (progressState.isVisible) {
                // The progress branch comes first, so while it is visible a non-null intent gets
                // no button.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            progress = progressState.progress,
                            modifier = Modifier.size(70.dp),
                            indicatorColor = if (isProgressError) Color.Red else primaryColor,
                        )
                        // The percentage is truncated, not rounded: a progress of 0.456 gives
                        // 45.6, toInt makes 45, and the text is "45%"; a progress of 1.0 gives
                        // "100%".
                        val statusText = if (isProgressError) {
                            "!"
                        } else {
                            "${(progressState.progress * 100).toInt()}%"
                        }
                        Text(
                            text = statusText,
                            color = if (isProgressError) Color.Red else Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Show the error message below the progress ring
                    if (isProgressError && progressState.message.isNotEmpty()) {
                        // Shown only when there is an error and the message is non-empty; an error
                        // with an empty message shows only the "!" in the ring.
                        Text(
                            text = progressState.message,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .fillMaxWidth(),
                            color = Color.Red,
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else if (intent != null) {
                // The click handler is keyed on both the intent and the context, so a new pending
                // intent gets a new handler.
                Button(
                    onClick = remember(intent, context) { IntentClick(intent, context) },
                    modifier = Modifier
                        .height(36.dp)
                        .fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFFE91E63)),
                ) {
                    // The button's label comes from intentButtonContent; only the fixed 36dp
                    // height and the full width are set here.
                    intentButtonContent()
                }
            } else {
                // This is the fallback when no transfer is visible and no intent is pending.
                Text(
                    text = stringResource(R.string.main_ready_to_receive_status),
                    color = Color.LightGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Reusable status chip component
 */
@Composable
fun statusChip(
    label: String,
    isActive: Boolean,
    icon: ImageVector?,
) {
    // The click handler is remembered without keys; the only thing isActive changes is what the
    // secondary label and icon helpers draw.
    Chip(
        label = { Text(text = label) },
        onClick = remember { ChipClick() },
        modifier = Modifier.fillMaxWidth(),
        secondaryLabel = { chipStateLabel(isActive) },
        icon = { chipStateIcon(icon, isActive) },
        colors = ChipDefaults.chipColors(backgroundColor = Color(0xFF1A1A1A)),
    )
}

/**
 * Server status section
 */
@Composable
fun serverStatus(
    isServerRunning: Boolean,
    ipAddress: String?,
    wifiState: WifiState,
    context: Context,
) {
    // Plain remember, not rememberSaveable, so a recreated composition starts again at null and
    // waits for the effect to fill in the bitmap.
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showUrl = remember { mutableStateOf(false) }

    // Keyed on both inputs: a change cancels the running block and starts a new one that writes
    // into the same two holders.
    LaunchedEffect(isServerRunning, ipAddress) {
        updateQrCode(isServerRunning, ipAddress, qrBitmap, showUrl)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The view is chosen in order: the server flag first, then the URL toggle, then whether a
        // bitmap exists.
        if (isServerRunning) {
            // The URL view and the QR image both use StateToggle on the same showUrl holder, so a
            // tap on either one switches to the other.
            if (showUrl.value) {
                // Show the server address with a stop button
                Column(
                    modifier = Modifier.clickable(onClick = remember { StateToggle(showUrl) }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The port in the shown address is fixed at 8080; the host is the ipAddress
                    // value placed in the string template.
                    Text(
                        text = "http://$ipAddress:8080",
                        color = Color.Green,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    actionButton(
                        text = stringResource(R.string.server_stop_action),
                        icon = Icons.Rounded.Stop,
                        color = Color.Red,
                        onClick = remember(context) { ContextAction(context, 1) },
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = stringResource(R.string.server_tap_to_flip),
                        color = Color.LightGray,
                        fontSize = 10.sp,
                    )
                }
            } else if (qrBitmap.value != null) {
                // Show the QR code of the server address
                val bitmap = qrBitmap.value!!
                // The bitmap is read into a local just after its null check, so this whole branch
                // uses one consistent value.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.server_qr_code_content_desc),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp)
                        .clickable(onClick = remember { StateToggle(showUrl) }),
                )
            } else {
                // Shown while the server runs, the URL view is off and no QR bitmap has been made
                // yet.
                CircularProgressIndicator(modifier = Modifier.size(30.dp))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each of the four wifi states maps to exactly one view; only Connected offers the
                // start action.
                when (wifiState) {
                    WifiState.Checking -> {
                        // Show checking state
                        Text(
                            text = stringResource(R.string.server_checking_status),
                            color = Color.LightGray,
                            fontSize = 12.sp,
                        )
                    }

                    WifiState.Disabled -> {
                        // Show enable WiFi button
                        actionButton(
                            text = stringResource(R.string.server_enable_wifi),
                            icon = Icons.Rounded.WifiOff,
                            color = Color.LightGray,
                            onClick = remember(context) { ContextAction(context, 2) },
                        )
                    }

                    WifiState.NotConnected -> {
                        // Show connect to WiFi button
                        actionButton(
                            text = stringResource(R.string.server_connect_wifi),
                            icon = Icons.Rounded.WifiOff,
                            color = Color(0xFFFF9800),
                            onClick = remember(context) { ContextAction(context, 3) },
                        )
                    }

                    WifiState.Connected -> {
                        // Show start button when WiFi is connected
                        actionButton(
                            text = stringResource(R.string.server_start_action),
                            icon = Icons.Rounded.PlayArrow,
                            color = Color(0xFF00FF96),
                            onClick = remember(context) { ContextAction(context, 4) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Settings list with the easter egg that unlocks the tweaks screen
 */
@Composable
fun tweaksUnlockCard(
    installAllowed: Boolean,
    tweaksAllowed: Boolean,
    onNavigateToTweaks: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered without keys, so the "wear_settings" file is opened once for as long as this
    // composable stays in composition.
    val preferences: SharedPreferences = remember {
        context.getSharedPreferences("wear_settings", Context.MODE_PRIVATE)
    }
    // The tap counter uses plain remember, so it resets to 0 whenever the composable is recreated,
    // while the unlock flag is read from preferences once, at creation.
    val tapCount: MutableIntState = remember { mutableIntStateOf(0) }
    val tweaksUnlocked = remember { mutableStateOf(preferences.getBoolean("tweaks_unlocked", false)) }
    val toastState = remember { mutableStateOf<Toast?>(null) }
    val unlockedMessage = stringResource(R.string.settings_easter_egg_unlocked)
    val stepsMessage = stringResource(R.string.settings_easter_egg_steps)

    // The list content is rebuilt only when one of these keys changes. tweaksUnlocked, tapCount
    // and toastState are not keys: they are holders remembered without keys, so the same objects
    // are passed on every rebuild and changes to their values do not require a new lambda.
    val listContent = remember(
        tweaksAllowed,
        onNavigateToTweaks,
        installAllowed,
        preferences,
        context,
        unlockedMessage,
        stepsMessage,
    ) {
        SettingsListContent(
            tweaksAllowed,
            tweaksUnlocked,
            onNavigateToTweaks,
            installAllowed,
            preferences,
            context,
            unlockedMessage,
            stepsMessage,
            tapCount,
            toastState,
        )
    }

    // The 40dp top and bottom content padding keeps the first and last items away from the screen
    // edges.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentPadding = PaddingValues(start = 8.dp, top = 40.dp, end = 8.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = listContent,
    )
}

/**
 * Action button with consistent styling
 */
@Composable
fun actionButton(
    text: String,
    icon: ImageVector?,
    color: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A fixed 40dp circle with a transparent fill and a border in the given colour; the
        // caption text is also used as the icon's content description.
        Button(
            onClick = onClick,
            modifier = Modifier.size(40.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
            shape = CircleShape,
            border = ButtonDefaults.outlinedButtonBorder(borderColor = color, borderWidth = 1.dp),
        ) {
            // When icon is null the button is left as an empty outlined circle.
            icon?.let {
                Icon(
                    imageVector = it,
                    contentDescription = text,
                    tint = color,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}

/**
 * A plain non-composable setter, so handlers or coroutines outside composition can write a float
 * holder through it.
 */
@Suppress("ktlint:standard:function-naming")
fun setFloatValue(
    state: MutableFloatState,
    value: Float,
) {
    state.floatValue = value
}

/**
 * Settings screen that loads its values from the content resolver
 */
@Composable
fun settingsScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The resolver is fetched once and handed to both the load and apply effects.
    val resolver: ContentResolver = remember { context.contentResolver }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberScalingLazyListState()

    // Each holder comes from SavedStateInit with its own code and is then cast to the type used
    // here; if the produced holder has a different type the cast throws ClassCastException.
    val dpiState = rememberSaveable(init = SavedStateInit(12)) as MutableFloatState
    val currentDensity = rememberSaveable(init = SavedStateInit(13)) as MutableFloatState
    val densityDraft = rememberSaveable(init = SavedStateInit(14)) as MutableFloatState
    @Suppress("UNCHECKED_CAST")
    val testRequested = rememberSaveable(init = SavedStateInit(15)) as MutableState<Boolean>
    val secondsLeft = rememberSaveable(init = SavedStateInit(16)) as MutableIntState
    val userRotation = rememberSaveable(init = SavedStateInit(17)) as MutableIntState
    @Suppress("UNCHECKED_CAST")
    val loadedState = rememberSaveable(init = SavedStateInit(11)) as MutableState<Boolean>

    // The Unit key runs the load once each time this screen enters composition; it writes into the
    // holders passed in.
    LaunchedEffect(Unit) {
        loadSettings(resolver, loadedState, dpiState, currentDensity, densityDraft, userRotation)
    }

    // Density derived from the selected dpi value
    val density = remember(dpiState.floatValue) {
        // A dpi value of 320 gives a density of 320 / 160 = 2.0, with the font scale fixed at 1.0;
        // a dpi of 0 gives a density of 0.
        Density(dpiState.floatValue / 160.0f, 1.0f)
    }

    // The key is the flag's current value, so the effect restarts whenever the flag flips either
    // way, cancelling any applySettings call still running.
    LaunchedEffect(readFlag(testRequested)) {
        applySettings(resolver, testRequested, secondsLeft, currentDensity, densityDraft)
    }

    // The content gets the same holder objects as the effects, so edits made in the list are seen
    // by the load and apply steps.
    Scaffold(modifier = Modifier.fillMaxSize()) {
        settingsContent(
            listState,
            densityDraft,
            testRequested,
            density,
            coroutineScope,
            resolver,
            dpiState,
            currentDensity,
            secondsLeft,
            userRotation,
            onBack,
        )
    }
}

/**
 * Reading .value here during composition is what makes the LaunchedEffect key track the flag and
 * recompose when it changes.
 */
fun readFlag(state: MutableState<Boolean>): Boolean = state.value
