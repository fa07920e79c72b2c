package app.wear

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.LoopbackNode
import com.google.android.gms.wearable.MessageEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The test plays the watch: one more node of the stand-in Data Layer, next to the phone app's own node. */
abstract class WatchNode {
    lateinit var app: Application
    lateinit var watch: LoopbackNode
    lateinit var phoneId: String
    val messages = CopyOnWriteArrayList<MessageEvent>()
    val items = CopyOnWriteArrayList<DataItem>()
    /** What the watch answers to each message from the phone. */
    var answer: (MessageEvent) -> Unit = {}

    @Before
    fun joinAsWatch() {
        System.setProperty("wearable.port", "0")
        app = ApplicationProvider.getApplicationContext()
        // The phone app's shared node; its id is where send() delivers.
        phoneId = LoopbackNode.get(app).id
        watch = LoopbackNode(app, "watch")
        // Listeners may add from other threads while the test thread reads, hence the
        // copy-on-write lists.
        watch.messageClient.addListener { messages += it; answer(it) }
        watch.dataClient.addListener { events -> events.forEach { items += it.dataItem } }
    }

    @After
    fun leave() {
        watch.close()
        // Both nodes are closed so the next test starts with fresh ones.
        LoopbackNode.get(app).close()
    }

    fun send(path: String, data: String = "") = watch.messageClient.sendMessage(phoneId, path, data.toByteArray())

    /**
     * Returns the first message on the path; a later one on the same path is never returned, since
     * messages are not cleared.
     */
    fun message(path: String): MessageEvent = waitFor { messages.firstOrNull { it.path == path } }

    fun item(path: String): DataItem = waitFor { items.firstOrNull { it.uri.path == path } }

    // Runs the main looper until the phone's background work gives an answer
    fun <T> waitFor(answer: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer from the phone")
    }
}
