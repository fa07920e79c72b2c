/*
 * Runs the phone's sync code against a watch played by the WatchNode base class. A test sets
 * answer to a lambda that replies through the watch's message client. It then calls the phone's
 * connector, view models or connection manager and waits with waitFor until a lambda yields a
 * non-null value. The connector, log and repository are taken from WearLoadApplication, so the
 * tests watch the same objects the app wires together. message and messages expose what the watch
 * received. The tests cover manifest-based syncing, a malformed list item, the companion check, a
 * forced refresh, node connection, and reaching a server the watch names.
 */
package app.lorvitia

import android.os.Looper
import android.util.Log
import app.wear.WatchNode
import com.google.android.gms.wearable.MessageEvent
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.AppInstallCoroutine
import com.selmelia.wearload.AppManifestItem
import com.selmelia.wearload.CompanionInfo
import com.selmelia.wearload.R
import com.selmelia.wearload.ServerInfoResponse
import com.selmelia.wearload.WearLoadApplication
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WearableConnectorTest : WatchNode() {
    private lateinit var log: LogViewModel
    private lateinit var repository: AppRepository
    private lateinit var connector: WearableConnector
    private val icon = byteArrayOf(1, 2, 3, 4)

    // The phone's own connector, as its Application registers it
    @Before
    fun connect() {
        // The Robolectric application is the app's own WearLoadApplication, so its wiring is used
        // as is.
        val phone = app as WearLoadApplication
        log = phone.logViewModel
        repository = phone.serverRepository
        connector = phone.syncController
    }

    /**
     * Keys rows by package name for lookups in the assertions.
     */
    private fun rows() = runBlocking { repository.getAllApps() }.associateBy { it.packageName }

    /**
     * Answers the node that sent the event.
     */
    private fun reply(to: MessageEvent, path: String, data: String) =
        watch.messageClient.sendMessage(to.sourceNodeId, path, data.toByteArray())

    /**
     * Every item carries version 2.0, the shared icon bytes and 300L last, the value stored rows
     * show as installTime.
     */
    private fun appItem(packageName: String) = Json.encodeToString(AppInfo(packageName, "Label $packageName", "2.0", icon, 5L, 300L))

    @Test
    fun refreshChecksTheCompanionAndStoresOnlyChangedAppsWithIcons() {
        runBlocking {
            // The stored times 200, 50 and 10 are compared against the manifest's times below.
            repository.saveAppInfo("com.same", "Same", "1.0", 200L, null, 1L)
            repository.saveAppInfo("com.changed", "Changed", "1.0", 50L, null, 1L)
            repository.saveAppInfo("com.gone", "Gone", "1.0", 10L, null, 1L)
        }
        answer = { event ->
            when (event.path) {
                "/check-companion" -> reply(event, "/check-companion-response", Json.encodeToString(CompanionInfo("3.0.9", 39)))
                "/request-manifest" -> reply(event, "/manifest-data", Json.encodeToString(listOf(
                    AppManifestItem("com.same", 200L), AppManifestItem("com.changed", 300L), AppManifestItem("com.new", 100L))))
                "/request-app-details" -> {
                    val packages = Json.decodeFromString<List<String>>(String(event.data))
                    reply(event, "/app-list-start", packages.size.toString())
                    packages.forEach { reply(event, "/app-item", appItem(it)) }
                    reply(event, "/app-list-end", "")
                }
            }
        }

        // Without force, only packages whose time differs or that are new should be fetched.
        runBlocking { connector.requestAppList(force = false) }

        assertEquals(CompanionInfo("3.0.9", 39), connector.companionInfoFlow.value)
        // com.same is skipped because its time 200 matches the stored one.
        assertEquals(listOf("com.changed", "com.new"), Json.decodeFromString<List<String>>(String(message("/request-app-details").data)))
        // Waits until both fetched rows carry the installTime 300 from appItem.
        val stored = waitFor { rows().takeIf { it.values.count { row -> row.installTime == 300L } == 2 } }
        // com.gone is dropped because the manifest no longer lists it, and com.same is kept.
        assertEquals(setOf("com.same", "com.changed", "com.new"), stored.keys)
        assertEquals("Label com.new", stored.getValue("com.new").label)
        // The icon bytes are written to a file, and the row keeps its path.
        assertArrayEquals(icon, File(stored.getValue("com.changed").iconPath!!).readBytes())
    }

    @Test
    fun malformedAppItemIsLoggedAndSkipped() {
        // Announces two items, but the first one is unreadable JSON.
        send("/app-list-start", "2")
        send("/app-item", "{not an app")
        send("/app-item", appItem("com.ok"))
        send("/app-list-end")

        // The completion message must be logged once, even though one item failed.
        waitFor { log.logs.value.singleOrNull { it.message == app.getString(R.string.list_reception_complete) } }
        assertEquals("Label com.ok", waitFor { rows()["com.ok"] }.label)
        // The bad item only produces an error under TAG_WEAR_SYNC; the good item is still stored.
        assertTrue(ShadowLog.getLogsForTag("TAG_WEAR_SYNC").any { it.type == Log.ERROR && it.msg == "Ошибка сохранения элемента списка" })
    }

    @Test
    fun companionCheckSaysNotInstalledWithoutAnAnswerAndInstalledWithOne() {
        // A fresh WearUpdateState for each check, read once its status leaves CHECKING.
        fun checked(): InstallStatus {
            val state = WearUpdateState(app, CoroutineScope(Dispatchers.IO), connector, repository)
            state.checkInstall()
            return waitFor { state.status.takeIf { it != InstallStatus.CHECKING } }
        }
        // No answer is set yet, so the watch never replies and the check ends as NOT_INSTALLED.
        assertEquals(InstallStatus.NOT_INSTALLED, checked())
        // The request still reached the watch.
        message("/check-companion")

        answer = { event -> if (event.path == "/check-companion") reply(event, "/check-companion-response", Json.encodeToString(CompanionInfo("3.0.9", 39))) }
        assertEquals(InstallStatus.INSTALLED, checked())
    }

    @Test
    fun manualRefreshRightAfterASyncStillAsksTheWatch() {
        runBlocking { connector.requestAppList() }
        message("/request-manifest")
        // Clears what the watch has received, so the lookup below only finds requests sent by the
        // refresh.
        messages.clear()

        // The main screen's refresh, as MainActivity calls it on its view model
        val phone = app as WearLoadApplication
        // Built through the factory, as the main screen builds it, so the refresh goes through the
        // same wiring.
        MainViewModelFactory(phone, repository, phone.connectionManager, phone.apiClient, connector)
            .create(AppInstallCoroutine::class.java).refreshAll(force = true)
        // Idles the main looper on every poll, since the refresh may post its work there, until a
        // new manifest request arrives.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); messages.firstOrNull { it.path == "/request-manifest" } }
    }

    @Test
    fun aNearbyWatchMakesAllNodesConnected() {
        // The WatchNode watch counts as a nearby node, so the flow must become true.
        waitFor { (app as WearLoadApplication).connectionManager.allNodesConnectedFlow.value.takeIf { it } }
    }

    @Test
    fun connectingThroughTheWatchReachesTheServerItNames() {
        // Every request gets an empty default response, enough for the connection to reach
        // CONNECTED.
        val server = MockWebServer().apply { dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse() } }
        server.start()
        val address = "127.0.0.1:${server.port}"
        // The watch names the mock server's loopback address and port.
        answer = { event -> if (event.path == "/request-server-info") reply(event, "/server_info_response", Json.encodeToString(ServerInfoResponse(address, server.port, true, null, emptyList()))) }
        val connection = (app as WearLoadApplication).connectionManager

        connection.connectWearable()

        waitFor { connection.connectionStateFlow.value.takeIf { it == ConnectionState.CONNECTED } }
        assertEquals(address, connection.connectedAddressFlow.value)
        // Disconnects before shutting the server down, so the open connection closes first.
        connection.disconnect()
        server.shutdown()
    }
}
