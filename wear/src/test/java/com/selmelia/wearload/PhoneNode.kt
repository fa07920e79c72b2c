/*
 * Base class for tests that act as the phone. Before each test it opens a second loopback node and
 * records every message and data item that reaches that node. After each test it closes both
 * nodes. Tests send messages to the watch's node ID and then call waitFor, which runs the main
 * looper and polls until an answer arrives or 20 s have passed. RecordingSession replaces
 * Robolectric's install session, keeping the bytes of each part and a shared list of committed
 * sessions.
 */
package com.selmelia.wearload

import android.app.Application
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.LoopbackNode
import com.google.android.gms.wearable.MessageEvent
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** The test plays the phone: one more node of the stand-in Data Layer, next to the watch app's own node. */
abstract class PhoneNode {
    lateinit var app: Application
    lateinit var phone: LoopbackNode
    lateinit var watchId: String
    /**
     * Filled from listener callbacks, so these are copy-on-write lists that a test can read while
     * new events are added.
     */
    val messages = CopyOnWriteArrayList<MessageEvent>()
    val items = CopyOnWriteArrayList<DataItem>()

    @Before
    fun joinAsPhone() {
        app = ApplicationProvider.getApplicationContext()
        watchId = LoopbackNode.get(app).id
        phone = LoopbackNode(app, "phone")
        phone.messageClient.addListener { messages += it }
        phone.dataClient.addListener { events -> events.forEach { items += it.dataItem } }
        // committed lives in a companion object and so outlives each test; clearing it keeps one
        // test's installs out of the next.
        RecordingSession.committed.clear()
    }

    @After
    fun leave() {
        phone.close()
        LoopbackNode.get(app).close()
    }

    fun send(path: String, data: String = "") = phone.messageClient.sendMessage(watchId, path, data.toByteArray())

    fun message(path: String): MessageEvent = waitFor { messages.firstOrNull { it.path == path } }

    /**
     * Never blocks. It gives null until the task completes, so waitFor can poll it.
     */
    fun <T> Task<T>.done(): T? = if (isComplete) result else null

    // Runs the main looper (broadcasts, pending intents) until the watch's background work gives an answer
    fun <T> waitFor(answer: () -> T?): T {
        // Returns the first non-null answer. Between tries it idles the main looper and sleeps 20
        // ms, and it fails after 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer from the watch")
    }

    /** The parts written to the committed install session. */
    fun installedParts(): Map<String, ByteArray> =
        waitFor { RecordingSession.committed.singleOrNull() }.parts.mapValues { it.value.toByteArray() }
}

/** Robolectric's install session, keeping what the installer writes into it. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * A linked map keeps the parts in write order. Writing a name a second time replaces the
     * earlier stream.
     */
    val parts = linkedMapOf<String, ByteArrayOutputStream>()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { parts[name] = it }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The session is recorded before the shadow's own commit runs.
        committed += this
        super.commit(statusReceiver)
    }

    companion object {
        val committed = CopyOnWriteArrayList<RecordingSession>()
    }
}
