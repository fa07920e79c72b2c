/*
 * Represents one ADB stream on an AdbConnection. addPayload pushes incoming payloads into a queue
 * that read drains, while write and close become WRTE and CLSE messages sent through the
 * connection. remoteId and writeReady start unset and are filled in later by updateRemoteId and
 * readyForWrite. isWriteReady reports true only after both have been called.
 */
package com.selmelia.wearload.adb

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AdbStream(val connection: AdbConnection, val localId: Int) : Closeable {
    @Volatile
    private var writeReady = false
    private var remoteId = -1
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile
    private var isClosed = false

    fun addPayload(payload: ByteArray?) {
        if (payload != null) {
            queue.add(payload)
        }
    }

    override fun close() {
        notifyClose(false)
    }

    fun forceClose() {
        isClosed = true
    }

    fun isClosed() = isClosed
    fun isWriteReady() = writeReady && remoteId != -1

    fun notifyClose(remote: Boolean) {
        // The isClosed check makes repeated calls no-ops, so at most one CLSE and one end marker
        // come from this path.
        if (!isClosed) {
            isClosed = true
            // An empty array is queued so a reader blocked in read wakes at once and sees the end
            // of the stream instead of waiting out its timeout.
            queue.offer(ByteArray(0))
            if (!remote) {
                try {
                    val p = AdbProtocol.generateMessage(
                        1163086915, // CLSE
                        localId, remoteId, null,
                        connection.protocolVersion
                    )
                    connection.sendPacket(p)
                } catch (e: Exception) { }
            }
        }
    }

    fun read(): ByteArray? {
        // Returns null if nothing arrives within 15 seconds, and an empty array once notifyClose
        // has run.
        return queue.poll(15, TimeUnit.SECONDS)
    }

    fun readyForWrite() {
        writeReady = true
    }

    fun setClosed(isClosed: Boolean) {
        this.isClosed = isClosed
    }

    fun updateRemoteId(id: Int) {
        remoteId = id
    }

    fun write(data: ByteArray) {
        // Writing after close, local or remote, fails here before any message is built.
        if (isClosed) throw IOException("Stream closed")
        // 1163154007 is the WRTE command
        val p = AdbProtocol.generateMessage(1163154007, localId, remoteId, data, connection.protocolVersion)
        connection.sendPacket(p)
    }
}
