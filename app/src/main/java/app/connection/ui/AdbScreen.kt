/*
 * Renders a multi-step flow for connecting to a device over ADB and installing a client package,
 * driven by state flows exposed by AdbViewModel. AdbScreen collects the current AdbSetupStep and
 * shows one step composable for it. Each step reads further flows (ip, port, code, busy,
 * connecting, error, progress) and calls view-model methods that advance or retry the flow. Back
 * navigation is split: intermediate steps call goBack on the view model, while the first and last
 * steps leave the screen through onBack. The error flow also carries status text, and each step
 * filters that text to choose between snackbars and inline progress messages.
 */
package app.connection.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.activity.compose.BackHandler
import app.lorvitia.AdbViewModel
import app.lorvitia.StringResIds
import com.selmelia.wearload.models.AdbSetupStep
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdbScreen(
        adbViewModel: AdbViewModel = viewModel(),
        onBack: () -> Unit
) {
    // collectAsState keeps the step as Compose State, so every step change recomposes this screen
    // and swaps the body shown below.
    val state = adbViewModel.step.collectAsState()
    
    // This lambda reads state.value each time it is called, so the BackHandler and the navigation
    // icon act on the current step rather than on a value captured when the lambda was built.
    val readStep = { state.value }

    // Intermediate steps (pairing, connection, install) step back inside the flow via goBack. On
    // PREPARATION or FINISHED the whole screen is left through onBack. The top-bar icon below
    // tests the same condition, so the two must be changed together.
    BackHandler {
        if (readStep() != AdbSetupStep.PREPARATION && readStep() != AdbSetupStep.FINISHED) {
            adbViewModel.goBack()
        } else {
            onBack()
        }
    }

    // Keyed on Unit, so prepareSetup runs once when AdbScreen enters composition, not on each
    // recomposition or step change.
    LaunchedEffect(Unit) {
        adbViewModel.prepareSetup()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = AdbScreenLambdas.titleText,
                navigationIcon = {
                    if (readStep() != AdbSetupStep.PREPARATION && readStep() != AdbSetupStep.FINISHED) {
                        // Shown only for intermediate steps. It moves one step back in the view
                        // model, the same as the system back gesture.
                        IconButton(
                            onClick = { adbViewModel.goBack() },
                            content = AdbScreenLambdas.previousStepIcon
                        )
                    } else {
                        // On the first and last step the icon exits the screen instead.
                        IconButton(
                            onClick = onBack,
                            content = AdbScreenLambdas.backIcon
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Each step value maps to one composable. The pairing, connection and install steps
            // also receive the Scaffold padding for their own nested Scaffold, which hosts their
            // snackbars.
            when (readStep()) {
                AdbSetupStep.PREPARATION -> PreparationStep(adbViewModel)
                AdbSetupStep.PAIRING_SCAN -> PairingStep(adbViewModel, paddingValues)
                AdbSetupStep.CONNECTION -> ConnectStep(adbViewModel, paddingValues)
                AdbSetupStep.INSTALL_AND_GRANT -> InstallStep(adbViewModel, paddingValues)
                AdbSetupStep.FINISHED -> FinishedStep(adbViewModel, onBack)
            }
        }
    }
}

/**
 * Entry step offering two routes: pair first, or go straight to connection for a device that is
 * already paired. It holds no state of its own, and both buttons only change the step in the view
 * model.
 */
@Composable
fun PreparationStep(adbViewModel: AdbViewModel) {
    Column(
        modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(StringResIds.adbPreparationTitle),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = stringResource(StringResIds.adbPreparationDescription),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        InstructionText(stringResource(StringResIds.adbPairingHint), align = TextAlign.Center)
        // Starts the pairing route through showPairingScan.
        val onPrepareClick = { adbViewModel.showPairingScan() }
        Button(
            onClick = onPrepareClick,
            modifier = Modifier.fillMaxWidth(),
            content = AdbScreenLambdas.pairByCodeLabel
        )
        Spacer(modifier = Modifier.height(16.dp))
        InstructionText(stringResource(StringResIds.adbConnectionHint), align = TextAlign.Center)
        // Skips pairing and goes directly to the connection route through showConnection.
        val onSkipClick = { adbViewModel.showConnection() }
        Button(
            onClick = onSkipClick,
            modifier = Modifier.fillMaxWidth(),
            content = AdbScreenLambdas.alreadyPairedLabel
        )
    }
}

/**
 * Pairing form in which ip, port and code are two-way bound: each keystroke goes to a setter on
 * the view model, and the collected flow feeds the value back into the field. startScan and pair()
 * read nothing from this composable directly, only what the setters stored.
 */
@Composable
fun PairingStep(adbViewModel: AdbViewModel, paddingValues: PaddingValues) {
    val ip = adbViewModel.ip.collectAsState()
    val port = adbViewModel.port.collectAsState()
    val code = adbViewModel.code.collectAsState()
    val connecting = adbViewModel.connecting.collectAsState()
    val busy = adbViewModel.busy.collectAsState()
    val error = adbViewModel.error.collectAsState()

    // Remembered only while this step is in composition, so leaving and re-entering the step
    // creates a fresh host.
    val snackbarHostState = remember { SnackbarHostState() }

    // Clears any message left over from an earlier step when this step first appears, so it is not
    // shown again as a snackbar here.
    LaunchedEffect(Unit) {
        adbViewModel.clearError()
    }

    // Restarts whenever the error text changes. An equal text emitted twice in a row does not
    // restart it. Messages containing the fixed marker word are skipped and never shown as
    // snackbars.
    LaunchedEffect(error.value) {
        val error = error.value
        if (error != null && !error.contains("успешно")) {
            val message = error
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short
            )
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(StringResIds.adbPairingTitle),
                style = MaterialTheme.typography.headlineMedium
            )
            InstructionText(stringResource(StringResIds.adbPairingInstructions))

            // Either flag means an operation is in flight. The same pair of flags also locks the
            // fields and buttons below.
            if (connecting.value || busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // readOnly rather than disabled keeps the values visible but stops edits while an
                // operation runs.
                OutlinedTextField(
                    value = ip.value,
                    onValueChange = { adbViewModel.setIp(it) },
                    label = AdbScreenLambdas.pairingIpLabel,
                    modifier = Modifier.weight(2f),
                    readOnly = connecting.value || busy.value
                )
                OutlinedTextField(
                    value = port.value,
                    onValueChange = { adbViewModel.setPort(it) },
                    label = AdbScreenLambdas.pairingPortLabel,
                    modifier = Modifier.weight(1f),
                    readOnly = connecting.value || busy.value
                )
            }

            // Disabled while connecting or busy, so a scan cannot overlap another operation.
            Button(
                onClick = { adbViewModel.startScan() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !connecting.value && !busy.value,
                content = AdbScreenLambdas.findWatchLabel
            )

            InstructionText(stringResource(StringResIds.adbPairingCodeHint))

            OutlinedTextField(
                value = code.value,
                onValueChange = { adbViewModel.setCode(it) },
                label = AdbScreenLambdas.pairingCodeLabel,
                modifier = Modifier.fillMaxWidth(),
                readOnly = connecting.value || busy.value
            )

            Spacer(modifier = Modifier.weight(1f))

            // All conditions must hold, and the code must be exactly six characters. For example,
            // "12345" keeps the button disabled, while "123456" enables it if ip and port are
            // non-blank. The length counts any characters, not only digits.
            val isSubmitEnabled = !connecting.value && !busy.value && ip.value.isNotBlank() && port.value.isNotBlank() && code.value.length == 6

            Button(
                onClick = { adbViewModel.pair() },
                modifier = Modifier.fillMaxWidth(),
                enabled = isSubmitEnabled,
                content = AdbScreenLambdas.pairLabel
            )
        }
    }
}

/**
 * Connection form for an already paired device: ip and port are edited through the view model, and
 * connect() is triggered from the button. Only busy gates this step; the connecting flag used
 * during pairing is not read here.
 */
@Composable
fun ConnectStep(adbViewModel: AdbViewModel, paddingValues: PaddingValues) {
    val ip = adbViewModel.ip.collectAsState()
    val port = adbViewModel.port.collectAsState()
    val busy = adbViewModel.busy.collectAsState()
    val error = adbViewModel.error.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }

    // Same entry clearing as the pairing step, so stale text from pairing does not pop up here.
    LaunchedEffect(Unit) {
        adbViewModel.clearError()
    }

    // Same snackbar filter as the pairing step: marker-word messages are suppressed.
    LaunchedEffect(error.value) {
        val error = error.value
        if (error != null && !error.contains("успешно")) {
            snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Short
            )
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(StringResIds.adbConnectTitle),
                style = MaterialTheme.typography.headlineMedium
            )
            InstructionText(stringResource(StringResIds.adbConnectWarning), FontWeight.Bold)
            InstructionText(stringResource(StringResIds.adbConnectInstructions))

            // busy both shows the indeterminate bar and locks the fields and the button.
            if (busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = ip.value,
                    onValueChange = { adbViewModel.setIp(it) },
                    label = AdbScreenLambdas.connectIpLabel,
                    modifier = Modifier.weight(2f),
                    readOnly = busy.value
                )
                OutlinedTextField(
                    value = port.value,
                    onValueChange = { adbViewModel.setPort(it) },
                    label = AdbScreenLambdas.connectPortLabel,
                    modifier = Modifier.weight(1f),
                    readOnly = busy.value
                )
            }

            Spacer(modifier = Modifier.weight(1f))

            // Requires non-blank ip and port. Whitespace-only values count as blank and keep the
            // button disabled.
            val isButtonEnabled = !busy.value && ip.value.isNotBlank() && port.value.isNotBlank()

            Button(
                onClick = { adbViewModel.connect() },
                modifier = Modifier.fillMaxWidth(),
                enabled = isButtonEnabled,
                content = AdbScreenLambdas.connectLabel
            )
        }
    }
}

/**
 * Install step. While idle it previews the adb commands and lets the user toggle the
 * secure-settings grant. Pressing install calls installAsset, and while busy is true the error
 * flow carries status text that this step shows inline.
 */
@Composable
fun InstallStep(adbViewModel: AdbViewModel, paddingValues: PaddingValues) {
    val busy = adbViewModel.busy.collectAsState()
    val progress = adbViewModel.progress.collectAsState()
    val error = adbViewModel.error.collectAsState()
    val grantSecureSettings = adbViewModel.grantSecureSettings.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        adbViewModel.clearError()
    }

    // Status lines containing "..." are treated as progress messages and shown inline below
    // instead of as snackbars, and the marker word is skipped as well. Long duration keeps install
    // errors on screen longer than in the other steps.
    LaunchedEffect(error.value) {
        val error = error.value
        if (error != null && !error.contains("успешно") && !error.contains("...")) {
            snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Long
            )
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(StringResIds.adbInstallTitle),
                style = MaterialTheme.typography.headlineMedium
            )

            InstructionText(stringResource(StringResIds.adbInstallInstructions))

            // While busy, the command preview is replaced by progress UI, and the status text
            // itself decides which indicator appears.
            if (busy.value) {
                Column(
                    modifier = Modifier.padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A status containing this fixed marker word selects the determinate bar
                    // driven by progress. Any other status, or none, shows a spinner.
                    if (error.value?.contains("Установка") == true) {
                        LinearProgressIndicator(
                            progress = { progress.value.toFloat() },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // progress is scaled by 100 and truncated by toInt, so 0.427 displays as
                        // 42%. The bar above expects the same 0 to 1 range.
                        Text(text = stringResource(StringResIds.adbInstallProgress) + (progress.value * 100).toInt() + "%")
                    } else {
                        CircularProgressIndicator()
                    }
                    // The current status text is shown under the indicator, which is why messages
                    // with "..." are kept out of the snackbar.
                    val current = error.value
                    if (current != null) {
                        Text(
                            text = current,
                            modifier = Modifier.padding(top = 8.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // Idle view: a card listing the commands that the install step will involve.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // This command is always shown as checked and cannot be toggled. Only
                            // the second command is user-selectable through grantSecureSettings.
                            Checkbox(
                                checked = true,
                                onCheckedChange = null,
                                enabled = false,
                                colors = CheckboxDefaults.colors(
                                    disabledCheckedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                                )
                            )

                            // The package name inside this displayed command matches the package
                            // passed to installAsset below.
                            Text(
                                text = "appops set ${"com.example.wearload"} REQUEST_INSTALL_PACKAGES allow",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 14.sp,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // grantSecureSettings drives both the checkbox and the dimming of the command
                            // text next to it.
                            Checkbox(
                                checked = grantSecureSettings.value,
                                onCheckedChange = { adbViewModel.setGrantSecureSettings(it) }
                            )
                            Text(
                                text = "pm grant ${"com.example.wearload"} android.permission.WRITE_SECURE_SETTINGS",
                                color = if (grantSecureSettings.value) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 14.sp,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                InstructionText(stringResource(StringResIds.adbInstallNote), FontWeight.Bold)
            }

            Spacer(modifier = Modifier.weight(1f))

            // The asset file name and package name are passed together, and the package must match
            // the one shown in both command previews above. The button is disabled while busy, so
            // a second install cannot start.
            Button(
                onClick = { adbViewModel.installAsset("wear-release.apk", "com.example.wearload") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                content = AdbScreenLambdas.installClientLabel
            )
        }
    }
}

/**
 * Final confirmation step. Its button leaves the screen by calling onBack from a coroutine
 * launched in the remembered scope, which is cancelled if this step leaves composition.
 */
@Composable
fun FinishedStep(adbViewModel: AdbViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(StringResIds.adbFinishedTitle),
            style = MaterialTheme.typography.headlineLarge,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(StringResIds.adbFinishedMessage),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        Button(
            onClick = {
                scope.launch {
                    onBack()
                }
            },
            content = AdbScreenLambdas.doneLabel
        )
    }
}

/**
 * Shared style for instruction text, with a fixed 15sp size and 22sp line height. weight defaults
 * to Normal and align to null, which leaves alignment to Text itself. Callers pass Bold for
 * warnings and Center on the preparation step. The Suppress annotation silences the IDE inspection
 * about a parameter that always receives the same value.
 */
@Suppress("SameParameterValue")
@Composable
fun InstructionText(text: String, weight: FontWeight? = FontWeight.Normal, align: TextAlign? = null) {
    Text(
        text = text,
        fontSize = 15.sp,
        fontWeight = weight,
        textAlign = align,
        lineHeight = 22.sp
    )
}
