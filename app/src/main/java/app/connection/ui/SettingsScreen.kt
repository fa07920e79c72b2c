/*
 * Renders a settings screen as a scrolling list of collapsible sections, and opens outside links
 * from it. SettingsScreen keeps one remembered key that decides which single section is open, and
 * draws each section header and body through ExpandableSettingItem. The watch client section reads
 * an install status from rememberWearUpdateState, and the transfer section reads and writes the
 * chosen method through SettingsStore. Link buttons pass a URL to openUrlWithChooser or
 * openUrlInForumApp. Both ask PackageManager which activities can view the URL, then either start
 * the view intent directly or show a chooser built from one package-bound intent per handler.
 */
package app.connection.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.SendToMobile
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.IntegrationInstructions
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import app.lorvitia.AppRepository
import app.lorvitia.InstallStatus
import app.lorvitia.SaveApkButton
import app.lorvitia.StringResIds
import app.lorvitia.WearableConnector
import app.lorvitia.rememberWearUpdateState
import com.selmelia.wearload.InstallResultCoroutine
import settings.SettingsStore

/**
 * Navigation is left to the caller: onBack is wired to the top bar's back icon and onNavigateToAdb
 * to the ADB button. wearableConnector and appRepository are used only to build the watch client
 * update state. Many button contents and three whole section bodies come ready-made from
 * SettingsScreenSingletons.instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToAdb: () -> Unit,
    wearableConnector: WearableConnector,
    appRepository: AppRepository,
    watchConnectionRepository: InstallResultCoroutine
) {
    // Read once during composition because LocalContext can only be read in a composable scope.
    // The click lambdas below capture this context and use it later to start activities.
    val context = LocalContext.current
    // Holds the watch client's install status, which picks the branch shown in the watch section.
    // It also exposes installApk, which the update button calls.
    val wearClientState = rememberWearUpdateState(
        wearableConnector = wearableConnector,
        appRepository = appRepository,
    )

    // Holds the key of the one open section, or null when all are closed. Each onToggle sets its
    // own key, or null if that key is already set, so opening a section closes any other. Example:
    // with "links" open, tapping the coffee header sets "coffee" and the links body collapses.
    // Each section's key must be spelled the same in its expanded check and in its onToggle.
    var expandedItem by remember { mutableStateOf<String?>(null) }

    // Ссылки
    val githubUrl = "https://project-site.example/"
    // youtubeUrl, forumUrl and authorForumUrl are opened through openUrlInForumApp, which tries
    // the listed forum clients first. The other URLs go straight to openUrlWithChooser.
    val youtubeUrl = "https://www.youtube.com/@example_channel"
    val forumUrl = "https://4pda.to/forum/index.php?showtopic=1000000"
    val xdaUrl = "https://xdaforums.com/t/example-thread.1000000/"
    val paypalUrl = "https://paypal.me/example_author"
    val boostyUrl = "https://boosty.to/example_author/donate"
    val authorForumUrl = "https://4pda.to/forum/index.php?showuser=1000000"
    val authorXdaUrl = "https://xdaforums.com/m/example_author.1000000/"
    
    // The Scaffold's inner padding is applied to the LazyColumn so the first section is not drawn
    // under the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsScreenSingletons.instance.titleText,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = SettingsScreenSingletons.instance.backIcon
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // Раздел 1: Клиент на часах
            item {
                // Watch client section, keyed "watch_client". Its body stacks three groups 24 dp
                // apart: install or update, ADB navigation and APK saving.
                ExpandableSettingItem(
                    title = stringResource(StringResIds.watchClientTitle),
                    icon = Icons.Default.Watch,
                    expanded = expandedItem == "watch_client",
                    onToggle = { expandedItem = if (expandedItem == "watch_client") null else "watch_client" }
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Установка/обновление
                        Column {
                            // Used as a statement, so the when needs no else branch. Only the
                            // three listed statuses draw anything in this group.
                            when (wearClientState.status) {
                                InstallStatus.CHECKING -> {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        // A spinner and a label are shown while the install status
                                        // is still being determined.
                                        CircularProgressIndicator()
                                        Spacer(Modifier.width(16.dp))
                                        Text(stringResource(StringResIds.watchClientChecking))
                                    }
                                }

                                InstallStatus.NOT_INSTALLED -> {
                                    Text(
                                        stringResource(StringResIds.watchClientNotInstalled),
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Button(
                                        onClick = { /* нет действия */ },
                                        modifier = Modifier.fillMaxWidth(),
                                        content = SettingsScreenSingletons.instance.installClientButton
                                    )
                                }

                                // When the client is installed, the button reinstalls it through
                                // wearClientState.installApk, with no confirmation step.
                                InstallStatus.INSTALLED -> {
                                    Text(
                                        stringResource(StringResIds.watchClientInstalled),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Button(
                                        onClick = { wearClientState.installApk() },
                                        modifier = Modifier.fillMaxWidth(),
                                        content = SettingsScreenSingletons.instance.updateClientButton
                                    )
                                }
                            }
                        }

                        // Переход к экрану ADB
                        Column {
                            Text(
                                stringResource(StringResIds.adbDescription),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.height(8.dp))
                            // The screen only forwards the click. Navigation itself happens in the
                            // caller's onNavigateToAdb.
                            Button(
                                onClick = onNavigateToAdb,
                                modifier = Modifier.fillMaxWidth(),
                                content = SettingsScreenSingletons.instance.openAdbButton
                            )
                        }

                        // Сохранение APK
                        Column {
                            Text(
                                stringResource(StringResIds.saveApkDescription),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.height(8.dp))
                            // SaveApkButton takes no parameters here, so it gets everything it
                            // needs without this screen's state or context.
                            SaveApkButton()
                        }
                    }
                }
            }

            // Раздел 2: Метод передачи
            item {
                // Collects SettingsStore.transferMethod as Compose state. Every emitted value
                // recomposes this item and moves the radio selection.
                val selectedMode by SettingsStore.transferMethod.collectAsState()
                ExpandableSettingItem(
                    title = stringResource(StringResIds.transmissionTitle),
                    icon = Icons.AutoMirrored.Filled.SendToMobile,
                    expanded = expandedItem == "transmission",
                    onToggle = { 
                        expandedItem = if (expandedItem == "transmission") null else "transmission" 
                    }
                ) {
                    // The first value of each pair is the key written by setTransferMethod and
                    // compared against selectedMode. The second is the shown label. If the store
                    // holds a key not in this list, no radio button appears selected.
                    val options = listOf(
                        "smart" to stringResource(StringResIds.transmissionSmart),
                        "http" to stringResource(StringResIds.transmissionHttp),
                        "channel_api" to stringResource(StringResIds.transmissionChannelApi),
                        "data_layer" to stringResource(StringResIds.transmissionDataLayer)
                    )
                    
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        // No local selection is kept. A tap writes to SettingsStore, and the radio
                        // moves only when the store emits the new value back through selectedMode.
                        options.forEach { (mode, label) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A tap on the whole row stores the same key as tapping
                                        // the radio button itself, so either target picks the
                                        // option.
                                        SettingsStore.setTransferMethod(mode)
                                    }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A radio is selected only when its key equals the collected value
                                // exactly.
                                RadioButton(
                                    selected = selectedMode == mode,
                                    onClick = {
                                            SettingsStore.setTransferMethod(mode)
                                    }
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(label)
                            }
                        }
                    }
                }
            }

            // Раздел 3: Интерфейс
            item {
                // The interface section's body is supplied whole by SettingsScreenSingletons, so
                // this call only sets the header, icon and key.
                ExpandableSettingItem(
                    title = stringResource(StringResIds.interfaceTitle),
                    icon = Icons.Default.Monitor,
                    expanded = expandedItem == "interface",
                    onToggle = { expandedItem = if (expandedItem == "interface") null else "interface" },
                    content = SettingsScreenSingletons.instance.interfaceSection
                )
            }

            // Раздел 4: Краткая инструкция
            item {
                // The instructions body also comes prebuilt from SettingsScreenSingletons, under
                // the key "instructions".
                ExpandableSettingItem(
                    title = stringResource(StringResIds.instructionsTitle),
                    icon = Icons.Default.IntegrationInstructions,
                    expanded = expandedItem == "instructions",
                    onToggle = { expandedItem = if (expandedItem == "instructions") null else "instructions" },
                    content = SettingsScreenSingletons.instance.instructionsSection
                )
            }

            // Раздел 5: Мои ссылки
            item {
                // Links section. Each button runs its URL helper in its click lambda, using the
                // context captured at the top of the screen.
                ExpandableSettingItem(
                    title = stringResource(StringResIds.linksTitle),
                    icon = Icons.Default.Public,
                    expanded = expandedItem == "links",
                    onToggle = { expandedItem = if (expandedItem == "links") null else "links" },
                    content = {
                        TextButton(onClick = { openUrlWithChooser(context, githubUrl) },
                            content = SettingsScreenSingletons.instance.githubButton)
                        TextButton(onClick = { openUrlInForumApp(context, youtubeUrl) },
                            content = SettingsScreenSingletons.instance.youtubeButton)
                        TextButton(onClick = { openUrlInForumApp(context, forumUrl) },
                            content = SettingsScreenSingletons.instance.forumButton)
                        TextButton(onClick = { openUrlWithChooser(context, xdaUrl) },
                            content = SettingsScreenSingletons.instance.xdaButton)
                    }
                )
            }

            // Раздел 6: Лицензии
            item {
                // The licenses body comes from SettingsScreenSingletons, under the key "licenses".
                ExpandableSettingItem(
                    title = stringResource(StringResIds.licensesTitle),
                    icon = Icons.AutoMirrored.Filled.Assignment,
                    expanded = expandedItem == "licenses",
                    onToggle = { expandedItem = if (expandedItem == "licenses") null else "licenses" },
                    content = SettingsScreenSingletons.instance.licensesSection
                )
            }

            // Раздел 7: Угостить кофе
            item {
                // Both buttons in this section use openUrlWithChooser, so they show a chooser
                // whenever more than one app can view the URL.
                ExpandableSettingItem(
                    title = stringResource(StringResIds.coffeeTitle),
                    icon = Icons.Default.Coffee,
                    expanded = expandedItem == "coffee",
                    onToggle = { expandedItem = if (expandedItem == "coffee") null else "coffee" },
                    content = {
                        TextButton(onClick = { openUrlWithChooser(context, paypalUrl) },
                            content = SettingsScreenSingletons.instance.paypalButton)
                        TextButton(onClick = { openUrlWithChooser(context, boostyUrl) },
                            content = SettingsScreenSingletons.instance.boostyButton)
                    }
                )
            }

            // Раздел 8: О приложении
            item {
                // The about section shows a gradient header, a description, two author link
                // buttons and a version line. The version line fills the versionFormat resource
                // with a string argument and an integer argument.
                ExpandableSettingItem(
                    title = stringResource(StringResIds.aboutTitle),
                    icon = Icons.Default.Info,
                    expanded = expandedItem == "about",
                    onToggle = { expandedItem = if (expandedItem == "about") null else "about" },
                    content = {
                        Text(
                            text = stringResource(StringResIds.aboutHeader),
                            style = TextStyle(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        Color(0xFFEC4899),
                                        Color(0xFFF97316)
                                    )
                                ),
                                fontSize = 25.sp,
                            )
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(StringResIds.aboutDescription), style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = { openUrlInForumApp(context, authorForumUrl) },
                            content = SettingsScreenSingletons.instance.authorForumButton)
                        TextButton(onClick = { openUrlWithChooser(context, authorXdaUrl)  },
                            content = SettingsScreenSingletons.instance.authorXdaButton)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(StringResIds.versionFormat, "3.0.9", 39),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                )
            }
        }
    }
}

/**
 * A stateless collapsible row. The caller owns expanded and changes it in onToggle, so several
 * items can share one open-item key. Tapping anywhere on the header calls onToggle. The body is
 * shown through AnimatedVisibility, and a divider always closes the item.
 */
@Composable
fun ExpandableSettingItem(
    title: String,
    icon: ImageVector? = null,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    // The arrow turns 180 degrees when expanded and 0 when collapsed. The angle changes in one
    // step, not as an animation. remember is keyed on expanded, so the derived value is rebuilt
    // whenever that flag changes.
    val rotation by remember(expanded) {
        derivedStateOf { if (expanded) 180f else 0f }
    }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is optional. The spacer after it is added only together with the icon, so
            // when icon is null the title starts at the row's padding.
            icon?.let {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(16.dp))
            }
            // weight(1f) lets the title take all free width, which pushes the arrow to the row's
            // end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // Unlike the instruction variant, this arrow has a content description from resources.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = stringResource(StringResIds.expandDescription),
                modifier = Modifier
                    .rotate(rotation)
            )
        }
        
        // The body is composed only while it is visible or still animating out. Its content is
        // stacked in a full-width column with no padding, so each caller adds its own.
        AnimatedVisibility(
            visible = expanded
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                content()
            }
        }
        
        // The divider sits outside AnimatedVisibility, so it is drawn under the header whether the
        // item is open or closed.
        HorizontalDivider()
    }
}

/**
 * Same hoisted expand pattern as ExpandableSettingItem, but with no leading icon. The title is
 * kept to one line, the body gets 16 dp horizontal and 8 dp vertical padding, and the divider is
 * thinner and half transparent.
 */
@Composable
fun ExpandableInstructionItem(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    // Same 0 or 180 degree arrow rule as ExpandableSettingItem, rebuilt when expanded changes.
    val rotation by remember(expanded) { derivedStateOf { if (expanded) 180f else 0f } }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 1 together with basicMarquee keeps a long title on one line and scrolls
            // it sideways instead of wrapping it.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .basicMarquee(),
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            // This arrow has no content description.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.rotate(rotation)
            )
        }

        // The body is composed only while the item is expanded or its exit animation runs.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                content()
            }
        }

        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            thickness = 0.5.dp
        )
    }
}

// Функция для открытия URL с выбором приложения
fun openUrlWithChooser(context: Context, url: String) {
    // Finds every activity that can view the URL and decides how to open it from that count. With
    // zero or one handler the plain view intent is started. With more than one, a chooser is built
    // from one package-bound intent per handler.
    val uri = url.toUri()
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not an
    // Activity. Here it is added to the intent that is actually started.
    val baseIntent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    val pm = context.packageManager
    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same set that
    // startActivity can resolve an implicit intent to.
    val handlers: List<ResolveInfo> = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)

    try {
        when {
            // With no resolved handler, the intent is still started. If the system then finds no
            // activity, the ActivityNotFoundException is caught below.
            handlers.isEmpty() -> {
                // Пытаемся открыть напрямую (может покажется системная ошибка)
                context.startActivity(baseIntent)
            }
            // With exactly one handler, the system opens it directly, so no chooser is built.
            handlers.size == 1 -> {
                context.startActivity(baseIntent)
            }
            else -> {
                // Each handler becomes an intent bound to its package by setPackage. Example:
                // three handlers from packages A, B and C give three intents in the order the
                // query returned.
                val initialIntents = handlers.map { info ->
                    Intent(Intent.ACTION_VIEW, uri)
                        .setPackage(info.activityInfo.packageName)
                }

                // The first package-bound intent becomes the chooser's target, and the rest go
                // into EXTRA_INITIAL_INTENTS. In the three-handler example, A is the target and B
                // and C are the extra entries. The chooser title comes from
                // StringResIds.chooseAppTitle.
                val chooser = Intent.createChooser(initialIntents.first(), context.getString(StringResIds.chooseAppTitle))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.drop(1).toTypedArray())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // The chooser intent carries its own NEW_TASK flag, because the flag on baseIntent
                // does not carry over to it.
                context.startActivity(chooser)
            }
        }
    } catch (e: ActivityNotFoundException) {
        // A failed start is only printed to the stack trace. Nothing is shown to the user and
        // nothing is returned.
        e.printStackTrace()
    }
}

/**
 * Открывает ссылку в приложении форума 4PDA (или другом форум-приложении).
 * Если приложение не установлено — предложит выбор среди всех приложений.
 */
fun openUrlInForumApp(context: Context, url: String) {
    // Prefers the three hardcoded forum client packages, in list order. It opens one directly if
    // only one is present, or offers a chooser limited to those packages if several are. Only when
    // none can view the URL does it fall back to the same handler count logic as
    // openUrlWithChooser.
    val pm = context.packageManager

    // Список возможных пакетов форум-клиентов 4PDA
    val possiblePackages = listOf(
        "ru.fourpda.client",
        "org.softeg.slartus.forpdaplus",
        "ru.forpdateam.forpda"
    )

    val uri = url.toUri()
    // Unlike in openUrlWithChooser, baseIntent gets no flags here up front. NEW_TASK is added only
    // on the fallback paths that start it.
    val baseIntent = Intent(Intent.ACTION_VIEW, uri)

    // Собираем интенты для доступных пакетов
    val availableIntents = mutableListOf<Intent>()
    // resolveActivity returns null when the package is not installed or has no activity for this
    // URL, so only clients that can actually open it are kept.
    for (pkg in possiblePackages) {
        val testIntent = Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)
        if (testIntent.resolveActivity(pm) != null) {
            availableIntents += testIntent
        }
    }

    try {
        when {
            // Если найдено одно — открываем сразу
            availableIntents.size == 1 -> {
                // A single available client is started directly, with NEW_TASK added to that
                // intent.
                val intent = availableIntents.first()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            // Если найдено несколько форум-клиентов — даём пользователю выбрать
            availableIntents.size > 1 -> {
                // The first client found is the chooser's target, and the remaining ones are
                // placed in EXTRA_INITIAL_INTENTS. The title uses chooseForumAppTitle instead of
                // the generic chooser title.
                val chooser = Intent.createChooser(
                    availableIntents.first(),
                    context.getString(StringResIds.chooseForumAppTitle)
                )
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, availableIntents.drop(1).toTypedArray())
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }
            // Если ничего не найдено — открываем "все приложения"
            else -> {
                // The fallback branch repeats openUrlWithChooser's logic over every default
                // handler. Example: with no forum client and two browsers installed, a chooser
                // offers those two browsers.
                val allApps = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // Zero handlers and one handler both start the plain intent. In the zero case, a
                // missing activity raises the exception caught below.
                if (allApps.isEmpty()) {
                    baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(baseIntent)
                } else if (allApps.size == 1) {
                    baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(baseIntent)
                } else {
                    // One package-bound intent is built per handler, and the first becomes the
                    // chooser's target under chooseAppTitle.
                    val initialIntents = allApps.map {
                        Intent(Intent.ACTION_VIEW, uri).setPackage(it.activityInfo.packageName)
                    }
                    val chooser = Intent.createChooser(
                        initialIntents.first(),
                        context.getString(StringResIds.chooseAppTitle)
                    )
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.drop(1).toTypedArray())
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                }
            }
        }
    } catch (e: android.content.ActivityNotFoundException) {
        // As in openUrlWithChooser, a failed start is only printed and the user gets no feedback.
        e.printStackTrace()
    }
}
