/*
 * Hosts the app's single Compose UI and connects it to application-wide objects and to ViewModels
 * scoped to this activity. onCreate initialises the sync and settings stores, then builds the main
 * ViewModel from the application's repository, connection manager, API client and wearable
 * connector. It then starts an update check and only after that sets the content. MainContent
 * switches between the main screen and the ADB screen through a drawer and forwards user actions
 * to the ViewModels. Shared or picked files pass through FileProcessor into intentState, which
 * MainContent hands to MainScreen until it is dismissed.
 */
package com.selmelia.wearload

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selmelia.wearload.filemanager.database.FileManagerDatabase
import app.lorvitia.AdbViewModel
import app.lorvitia.ApkDetails
import app.lorvitia.ApkType
import app.lorvitia.AppListViewModel
import app.lorvitia.AppListViewModelFactory
import app.lorvitia.AppRepository
import app.lorvitia.AppViewModelFactory
import app.lorvitia.LogViewModelFactory
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.MainViewModelFactory
import app.lorvitia.StringResIds
import app.lorvitia.WearableConnector
import app.filemanager.FileManagerViewModel
import app.filemanager.toManagedFileInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.permission.PermissionViewModel
import app.connection.ui.AdbScreen
import screens.AppTheme
import app.connection.ui.MainScreen
import app.connection.ui.SettingsScreen
import com.selmelia.wearload.filemanager.database.AppFileInfo
import utils.ApkIconLoader
import settings.DeviceSyncManager
import settings.SettingsStore
import utils.UpdateChecker
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Casts on every access, so it throws ClassCastException if the running application object is
     * not a WearLoadApplication.
     */
    private val wearLoadApp: WearLoadApplication get() = application as WearLoadApplication

    /**
     * Assigned in onCreate before setContent; any read before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainViewModel: AppInstallCoroutine

    /**
     * Held by the application object, so log entries added here outlive this activity instance.
     */
    private val logViewModel: LogViewModel by lazy { wearLoadApp.logViewModel }

    /**
     * The factory lambda runs only when the ViewModel is first created for this activity, so the
     * DAO is fetched once per ViewModel lifetime, not on every access.
     */
    private val fileManagerViewModel: FileManagerViewModel by viewModels {
        val dao = FileManagerDatabase.getInstance(application).fileManagerDao()
        LogViewModelFactory(application, logViewModel, dao)
    }

    private val adbViewModel: AdbViewModel by viewModels { AppViewModelFactory(application) }

    private val permissionViewModel: PermissionViewModel by viewModels()


    // ИНИЦИАЛИЗИРУЕМ ВЬЮМОДЕЛЬ СПИСКА ПРИЛОЖЕНИЙ
    private val appListViewModel: AppListViewModel by viewModels {
        // Получаем доступ к синглтонам из класса приложения
        val db = com.selmelia.wearload.filemanager.database.FileManagerDatabase.getInstance(application)
        // Combines the application's server repository with the file-manager DAO; the same
        // repository is exposed below as appRepository.
        AppListViewModelFactory(wearLoadApp.serverRepository, db.fileManagerDao())
    }


    // WearableConnector получаем через WearLoadApplication
    private val wearableConnector: WearableConnector by lazy { wearLoadApp.syncController }

    // InstallResultCoroutine получаем через Application
    private val connectionManager: InstallResultCoroutine by lazy { wearLoadApp.connectionManager }

    // FileProcessor - это маленький помощник, можно оставить lazy
    private val fileProcessor: FileProcessor by lazy { FileProcessor(this, logViewModel) }

    // ✅ Модель репозитория приложений. Инициализируется лениво.
    private val appRepository: AppRepository by lazy { wearLoadApp.serverRepository }

    /**
     * Holds the details of the file waiting for the user's decision, and null means nothing is
     * pending. handleSharedFiles and installFromFile write it, MainScreen reads it, and
     * onDismissIntent clears it.
     */
    private val intentState = mutableStateOf<ApkDetails?>(null)

    private val tag = "MainActivity"

    // ======================================================================
    // ====================== ЖИЗНЕННЫЙ ЦИКЛ АКТИВИТИ =======================
    // ======================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- Отладочные логи ---

        FirebaseCrashlytics.getInstance().log("MainActivity: onCreate started")
        // Records whether the activity is being recreated from saved state, which separates a
        // fresh launch from a restore in crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("saved_instance_state_present", savedInstanceState != null)
        Log.d(tag, "onCreate: savedInstanceState is $savedInstanceState")

        // ✅ Инициализация менеджера синхронизации ---

        DeviceSyncManager.init(applicationContext)

        // --- ✅ Инициализация настроек
        SettingsStore.init(applicationContext)

        FirebaseCrashlytics.getInstance().log("MainActivity: FontSizeManager initialized")

        // --- ✅ Инициализация ViewModel ---
        // Создаем ViewModel здесь, чтобы она жила пока жива MainActivity
        val factory = MainViewModelFactory(
            this.application,
            appRepository,
            connectionManager,
            wearLoadApp.apiClient,
            wearableConnector
        )
        // The ViewModelProvider keyed on this activity returns the same instance after a
        // configuration change, so the factory is used only on first creation.
        mainViewModel = ViewModelProvider(this, factory)[AppInstallCoroutine::class.java]
        FirebaseCrashlytics.getInstance().log("MainActivity: ViewModels and connectors initialized")

        FirebaseCrashlytics.getInstance().log("MainActivity: onCreate finished")

        // --- ✅ Проверка обновлений ---
        checkForUpdates()

        // Must come after mainViewModel is assigned, because MainContent reads it as soon as it
        // first composes.
        setContent {
            MainContent()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume called")

        // isExternalStorageManager exists only from API 30 (R), so this guard keeps older devices
        // from calling it. The result is only logged and changes nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Log.d(tag, "Permission for external storage is granted.")
            }
        }
    }

    /**
     * Runs the check on the IO dispatcher, then returns to the lifecycle scope's main thread to
     * show a dialog. The coroutine is cancelled if the activity is destroyed first.
     */
    private fun checkForUpdates() {
        val updateChecker = UpdateChecker(this)
        
        // Запускаем корутину в области жизненного цикла Activity
        lifecycleScope.launch {
            val result = withContext(kotlinx.coroutines.Dispatchers.IO) { updateChecker.check() }
            
            if (result.isUpdateAvailable) {
                Log.d(tag, "Update available: ${result.version}")
                
                // Skips the dialog while the activity is finishing, because showing a window on a
                // finishing activity can fail.
                if (!isFinishing) {
                    // The message is the localised text, a space, the version, a blank line and
                    // the notes. For version "2.1" and notes "Fixes" it reads "<message>
                    // 2.1\n\nFixes".
                    android.app.AlertDialog.Builder(this@MainActivity)
                        .setTitle(getString(StringResIds.updateAvailableTitle))
                        .setMessage(getString(StringResIds.updateAvailableMessage) + " " + result.version + "\n\n" + result.notes)
                        .setPositiveButton(getString(StringResIds.updateButton)) { _, _ ->
                            // Переходим по ссылке на обновление
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.url))
                            // startActivity throws when no installed app can handle the URL, so
                            // the failure is caught and shown as a short toast instead of
                            // crashing.
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                android.widget.Toast.makeText(
                                    this@MainActivity,
                                    getString(StringResIds.cannotOpenLink),
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        .setNegativeButton(getString(StringResIds.cancelButton), null)
                        .show()
                }
            }
        }
    }

    /**
     * Collects apps in a lifecycle-aware way, so collection pauses while the activity is below
     * STARTED. selectedItem uses plain remember rather than saveable state, so after a
     * configuration change the screen goes back to "main".
     */
    @Composable
    private fun MainContent() {
        // --- 1. ЕДИНЫЙ ИСТОЧНИК ДАННЫХ ---
        // Объявляем `apps` ЗДЕСЬ и передаём их в MainScreen
        val apps by mainViewModel.apps.collectAsStateWithLifecycle()

        // --- 2. ЕДИНЫЙ ИСТОЧНИК НАВИГАЦИИ ---
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val selectedItem = remember { mutableStateOf("main") }

            AppTheme {
                ModalNavigationDrawer(
                    drawerContent = {
                        ModalDrawerSheet(modifier = Modifier.fillMaxWidth(0.8f)) {
                            // Both callbacks close the drawer. onNavigateToAdb switches the
                            // selection first, so the ADB screen is already behind the drawer as
                            // it closes.
                            SettingsScreen(
                                onBack = { scope.launch { drawerState.close() } },
                                onNavigateToAdb = { selectedItem.value = "adb"; scope.launch { drawerState.close() } },
                                appRepository = appRepository,
                                wearableConnector = wearableConnector,
                                watchConnectionRepository = connectionManager
                            )
                        }
                    },
                    drawerState = drawerState
                ) {

                    // --- Явное управление в зависимости от выбранного экрана ---
                    when (selectedItem.value) {
                        "main" -> {
                            // Receives the apps snapshot collected above, so MainScreen recomposes
                            // each time the ViewModel emits a new list.
                            MainScreen(
                                mainViewModel = mainViewModel,
                                logViewModel = logViewModel,
                                fileManagerViewModel = fileManagerViewModel,
                                appListViewModel = appListViewModel, // ViewModel списка приложений
                                permissionViewModel = permissionViewModel,
                                apps = apps,
                                appRepository = appRepository,
                                fileProcessor = FileProcessor(this@MainActivity, logViewModel),
                                connectionManager = connectionManager,
                                onOpenDrawer = {
                                    scope.launch {
                                        // Both calls suspend one after the other in the same
                                        // coroutine, so the drawer is closed first and then ends
                                        // up open.
                                        drawerState.close()
                                        drawerState.open()
                                    }
                                },
                                onSendFiles = { uris -> handleSharedFiles(uris) },
                                onRefreshApps = {
                                    Log.d(tag, "Full synchronization requested via onRefreshApps")
                                    lifecycleScope.launch {
                                        // These three steps run in this order inside one coroutine
                                        // on the activity's lifecycle scope: clear the stored
                                        // apps, schedule a file scan, then force a full refresh.
                                        appRepository.clearAllApps()
                                        fileManagerViewModel.scheduleSmartScan()
                                        mainViewModel.refreshAll(force = true)
                                    }
                                },
                                onUninstallApp = { pkg ->
                                    lifecycleScope.launch { mainViewModel.deleteApp(pkg) }
                                },
                                onDownloadApk = { pkg ->
                                    lifecycleScope.launch {
                                        // Targets the app-specific Downloads folder, so package
                                        // "com.example.app" is saved there as
                                        // "com.example.app_download.apk". If getExternalFilesDir
                                        // returns null, the File constructor falls back to a path
                                        // made of the name alone.
                                        val file = File(
                                            applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                            pkg + "_download.apk"
                                        )
                                        mainViewModel.downloadApp(pkg, file)
                                    }
                                },
                                onInstallFile = { file -> installFromFile(file) },
                                onShowInFileManager = { file ->
                                    fileManagerViewModel.openFile(file.toManagedFileInfo())
                                },
                                intentState = intentState.value,
                                onDismissIntent = { intentState.value = null }
                            )
                        }

                        else -> {
                            // Only "adb" has a screen here; any other selection value leaves the
                            // drawer body empty.
                            when (selectedItem.value) {
                                "adb" -> {
                                    AdbScreen(
                                        adbViewModel,
                                        onBack = { selectedItem.value = "main" }
                                    )
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Passes the URIs to FileProcessor with three callbacks. The first and last store the details
     * they receive directly, and the middle one assembles split parts into one ApkDetails. All of
     * this runs in the lifecycle scope, so the work stops if the activity is destroyed.
     */
    private fun handleSharedFiles(uris: List<Uri>) {
        Log.d(tag, "onSendFiles вызван с ${uris.size} URI(s).")
        lifecycleScope.launch {
            Log.d(tag, "Запуск fileProcessor.handleFileSelection...")
            fileProcessor.handleFileSelection(
                uris,
                { details -> intentState.value = details },
                onSplit@{ parts ->
                    if (parts.isEmpty()) return@onSplit
                    // base.apk ставим первым
                    val sortedParts = parts.sortedBy { it.name != "base.apk" }
                    val baseApk = sortedParts.first()
                    // Only the base part is copied to a file, because the package name and SDK
                    // levels are parsed from it. A null path stops processing with a log entry and
                    // a long toast.
                    val apkPath = fileProcessor.copyUriToFile(baseApk.uri)
                    if (apkPath == null) {
                        logViewModel.addLog(getString(StringResIds.apkPathError))
                        Toast.makeText(applicationContext, getString(StringResIds.apkPathError), Toast.LENGTH_LONG).show()
                        return@onSplit
                    }
                    val packageInfo = fileProcessor.parsePackageInfo(apkPath)
                    // A missing package name stops processing the same way, so no details are
                    // published for a set whose package is unknown.
                    if (packageInfo.packageName == null) {
                        logViewModel.addLog(getString(StringResIds.packageInfoError))
                        Toast.makeText(applicationContext, getString(StringResIds.packageInfoError), Toast.LENGTH_LONG).show()
                        return@onSplit
                    }
                    // Если хоть одна часть WSL, весь набор считается WSL
                    val apkType = if (sortedParts.any { it.format == ApkType.WSL }) ApkType.WSL else baseApk.format
                    // The icon loads in its own coroutine, so intentState is set only after the
                    // icon is ready, and a null icon leaves the image empty. The label counts all
                    // parts, for example "Split APK (3)", and a null targetSdk becomes 0.
                    // sourceUri is kept only when exactly one URI was shared.
                    lifecycleScope.launch {
                        val icon = ApkIconLoader.loadIcon(applicationContext, baseApk.uri)
                        intentState.value = ApkDetails(
                            sortedParts.map { it.uri },
                            "Split APK (${sortedParts.size})",
                            apkType,
                            packageInfo.targetSdk ?: 0,
                            packageInfo.packageName,
                            icon?.asImageBitmap(),
                            packageInfo.minSdk,
                            isFallback = packageInfo.isFallback,
                            sourceUri = if (uris.size == 1) uris.first() else null
                        )
                    }
                },
                { details -> intentState.value = details }
            )
        }
    }

    private fun installFromFile(file: AppFileInfo) {
        lifecycleScope.launch {
            // Файл с устройства передаём обработчику как file:// URI
            fileProcessor.handleFileSelection(
                listOf(Uri.parse("file://" + file.filePath)),
                { details -> intentState.value = details },
                onSplit@{ parts ->
                    if (parts.isEmpty()) return@onSplit
                    // base.apk ставим первым
                    val sortedParts = parts.sortedBy { it.name != "base.apk" }
                    val baseApk = sortedParts.first()
                    val apkPath = fileProcessor.copyUriToFile(baseApk.uri)
                    if (apkPath == null) {
                        logViewModel.addLog(getString(StringResIds.apkPathError))
                        Toast.makeText(applicationContext, getString(StringResIds.apkPathError), Toast.LENGTH_LONG).show()
                        return@onSplit
                    }
                    val packageInfo = fileProcessor.parsePackageInfo(apkPath)
                    if (packageInfo.packageName == null) {
                        logViewModel.addLog(getString(StringResIds.packageInfoError))
                        Toast.makeText(applicationContext, getString(StringResIds.packageInfoError), Toast.LENGTH_LONG).show()
                        return@onSplit
                    }
                    // Если хоть одна часть WSL, весь набор считается WSL
                    val apkType = if (sortedParts.any { it.format == ApkType.WSL }) ApkType.WSL else baseApk.format
                    lifecycleScope.launch {
                        val icon = ApkIconLoader.loadIcon(applicationContext, baseApk.uri)
                        intentState.value = ApkDetails(
                            sortedParts.map { it.uri },
                            "Split APK (${sortedParts.size})",
                            apkType,
                            packageInfo.targetSdk ?: 0,
                            packageInfo.packageName,
                            icon?.asImageBitmap(),
                            packageInfo.minSdk,
                            isFallback = packageInfo.isFallback,
                            sourceUri = Uri.parse("file://" + file.filePath)
                        )
                    }
                },
                { details -> intentState.value = details }
            )
        }
    }
}
