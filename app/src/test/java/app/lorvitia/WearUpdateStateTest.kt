package app.lorvitia

import androidx.room.Room
import app.watch.api.WatchApiService
import app.wear.WatchNode
import com.selmelia.wearload.AppDatabase
import com.selmelia.wearload.CompanionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer's watch-client status: the companion check through the Data Layer. */
@RunWith(RobolectricTestRunner::class)
class WearUpdateStateTest : WatchNode() {
    private fun checked(): InstallStatus {
        val repository = AppRepository(Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build().serverDao(), app)
        val scope = CoroutineScope(Dispatchers.IO)
        val connector = WearableConnector(app, LogViewModel(), repository, scope, WatchApiService(OkHttpClient()))
        connector.registerListeners()
        val state = WearUpdateState(app, scope, connector, repository)
        state.checkInstall()
        return waitFor { state.status.takeIf { it != InstallStatus.CHECKING } }
    }

    @Test
    fun companionResponseFromTheWatchMeansInstalled() {
        answer = { event ->
            if (event.path == "/check-companion") {
                watch.messageClient.sendMessage(event.sourceNodeId, "/check-companion-response", Json.encodeToString(CompanionInfo("3.0.9", 39)).toByteArray())
            }
        }
        assertEquals(InstallStatus.INSTALLED, checked())
    }

    @Test
    fun noResponseWithinTheWaitMeansNotInstalled() {
        assertEquals(InstallStatus.NOT_INSTALLED, checked())
        message("/check-companion")
    }
}
