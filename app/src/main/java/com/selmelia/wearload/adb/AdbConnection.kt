/*
 * Runs the host side of an ADB connection over one TCP socket, which can be upgraded to TLS
 * partway through. connect() sends CNXN and blocks on the shared lock until a background receiver
 * thread sees the device's CNXN, answering AUTH and STLS requests along the way. open() registers
 * an AdbStream under a fresh local ID, sends OPEN and waits on that stream until the receiver
 * routes the matching OKAY to it; WRTE and CLSE are routed by the same ID. All writes go through
 * the lock so caller and receiver packets never interleave, and cleanup() force-closes every
 * stream when the receiver ends or close() runs.
 */
package com.selmelia.wearload.adb

import android.os.Build
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket

/**
 * The constructor is private: Builder.connect() returns an already connected instance, while
 * companion create() returns one on which connect() must still be called before open().
 */
class AdbConnection private constructor(
    val host: String,
    val port: Int,
    private val keyPair: AdbKeyPair,
    val api: Int
) : Closeable {
    /**
     * Created unconnected; connect() attaches it to host and port, and a TLS socket may later be
     * layered over it.
     */
    private val socket = Socket()

    /**
     * Set only by the receiver when the device's CNXN arrives, and reset by cleanup(); connect()
     * waits on this flag.
     */
    @Volatile private var isConnectionEstablished = false

    /**
     * The receiver's fatal error, rethrown by connect() if the handshake never completes; it is
     * not recorded when the socket was already closed.
     */
    @Volatile private var connectionException: Exception? = null

    /**
     * Incremented before use, so the first stream gets local ID 101, the next 102, and so on.
     */
    private val lastLocalId = AtomicInteger(100)
    /**
     * Keyed by local ID; incoming OKAY, WRTE and CLSE look up their stream by arg1.
     */
    private val openedStreams = ConcurrentHashMap<Int, AdbStream>()
    private var connectionThread: Thread? = null

    /**
     * Guards connect() against a second run and doubles as the wait loop's exit signal, since
     * cleanup() clears it when the receiver dies.
     */
    @Volatile private var connectAttempted = false

    /**
     * Overwritten with arg0 of the device's CNXN and then used for every outgoing message and for
     * parsing incoming ones.
     */
    @Volatile var protocolVersion: Int = 0x01000000
    /**
     * Overwritten with arg1 of the device's CNXN and passed to the parser as the payload limit.
     */
    @Volatile var maxData: Int = 4096

    /**
     * Non-null only after a successful STLS handshake; close() closes it before the raw socket.
     */
    @Volatile private var tlsSocket: SSLSocket? = null

    // Используем отдельные потоки для InputStream, так как TLS поток
    // заменит обычный поток сокета после завершения рукопожатия.
    @Volatile private var inputStream: InputStream? = null

    /**
     * Swapped to the TLS output stream after STLS; sendPacket writes nothing while it is null.
     */
    @Volatile private var outputStream: OutputStream? = null

    /**
     * Once true, further AUTH and STLS messages from the device are ignored.
     */
    @Volatile private var isTls = false
    /**
     * Chooses the AUTH reply type: false sends a signature, true sends the public key.
     */
    private var sentSignature = false

    /**
     * Holds the lock for the whole handshake but releases it inside wait(), which lets the
     * receiver take it to record the device's CNXN and notify.
     */
    fun connect(timeout: Long = 30, unit: TimeUnit = TimeUnit.SECONDS) {
        synchronized(lock) {
            if (connectAttempted) return

            try {
                // The connect timeout is given in milliseconds, so the default 30 seconds becomes
                // 30000.
                socket.connect(InetSocketAddress(host, port), unit.toMillis(timeout).toInt())
                socket.tcpNoDelay = true
                // Makes blocked reads throw SocketTimeoutException, which the receiver loop
                // catches and retries instead of failing.
                socket.soTimeout = 30000 // 30s read timeout
                inputStream = socket.getInputStream()
                outputStream = socket.getOutputStream()

                Log.d(AdbConnection.TAG, "SEND: Initial CNXN")
                // The opening CNXN carries the host identity string from AdbProtocol as its
                // payload.
                sendPacket(
                    AdbProtocol.generateMessage(
                        0x4E584E43, // CNXN
                        0x01000000,
                        0x100000,
                        AdbProtocol.SYSTEM_IDENTITY_STRING_HOST,
                        0x01000000,
                    ),
                )

                // Set only after the CNXN was written, so a failed socket connect or send leaves
                // connect() retryable once close() has run.
                connectAttempted = true
                startConnectionThread()

                // Wait for handshake
                val startTime = System.currentTimeMillis()
                val timeoutMillis = unit.toMillis(timeout)
                // Ends on success, on timeout, or when cleanup() clears connectAttempted after the
                // receiver failed; re-checking in a loop also covers spurious wakeups.
                while (!isConnectionEstablished && connectAttempted) {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (elapsed >= timeoutMillis) break
                    try {
                        (lock as Object).wait(timeoutMillis - elapsed)
                    } catch (e: InterruptedException) {
                        // Ignore
                    }
                }

                if (!isConnectionEstablished) {
                    // Prefers the receiver's recorded cause, such as a TLS failure, over a generic
                    // timeout.
                    throw connectionException ?: IOException("Connection timeout")
                }
            } catch (e: Exception) {
                // Any failure tears down the socket, receiver and streams before the exception
                // reaches the caller.
                close()
                throw e
            }
        }
    }

    /**
     * All three must hold; a socket that is connected but closed, or a connection whose handshake
     * is unfinished, reports false.
     */
    fun isConnected(): Boolean = isConnectionEstablished && socket.isConnected && !socket.isClosed

    @Throws(IOException::class, InterruptedException::class)
    fun open(destination: String): AdbStream {
        // Every open() first pauses for 300 ms.
        Thread.sleep(300)
        val localId = lastLocalId.incrementAndGet()
        val stream = AdbStream(this, localId)
        // Registered before OPEN is sent, so an OKAY that arrives immediately still finds its
        // stream.
        openedStreams[localId] = stream

        Log.d(AdbConnection.TAG, "OPEN: $destination (ID: $localId, Ver: 0x${Integer.toHexString(protocolVersion)})")
        // The destination is sent as UTF-8 with a trailing NUL byte and the local ID as the first
        // argument.
        sendPacket(
            AdbProtocol.generateMessage(
                0x4E45504F, // OPEN
                localId,
                0,
                (destination + "\u0000").toByteArray(Charsets.UTF_8),
                protocolVersion,
            ),
        )

        // Waits on the stream's own monitor, the same one the receiver's OKAY handler notifies, in
        // 500 ms slices for at most 10 seconds.
        synchronized(stream) {
            val startTime = System.currentTimeMillis()
            while (!stream.isWriteReady() && !stream.isClosed()) {
                if (System.currentTimeMillis() - startTime > 10000) {
                    // Dropped from the map on timeout so later messages for this ID are ignored.
                    openedStreams.remove(localId)
                    throw IOException("Timeout: $destination")
                }
                try {
                    (stream as Object).wait(500)
                } catch (e: InterruptedException) {
                }
            }
        }
        // Reached when the loop ended without write readiness, for example after the device closed
        // the stream instead of accepting it.
        if (!stream.isWriteReady()) throw IOException("Stream rejected by peer")
        return stream
    }

    /**
     * Shared by the handshake wait, every packet write, the stream swap after TLS and cleanup().
     */
    private val lock = Object()

    @Throws(IOException::class)
    fun sendPacket(packet: ByteArray) {
        synchronized(lock) {
            try {
                if (packet.size >= 4) {
                    // The first four bytes read as a little-endian int give the command, used here
                    // only to name the packet in the log.
                    val command = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).int
                    val cmdStr = when (command) {
                        0x48545541 -> "AUTH"
                        0x534C5453 -> "STLS"
                        0x4E584E43 -> "CNXN"
                        0x4E45504F -> "OPEN"
                        0x59414B4F -> "OKAY"
                        0x45534C43 -> "CLSE"
                        0x45545257 -> "WRTE"
                        0x434E5953 -> "SYNC"
                        else -> "0x${Integer.toHexString(command)}"
                    }
                    Log.v(TAG, "SEND: $cmdStr (len=${packet.size})")
                }
                // Writing under the lock keeps concurrent packets whole; with no stream yet
                // nothing is written and no error is raised.
                outputStream?.let {
                    it.write(packet)
                    it.flush()
                }
            } catch (e: Exception) {
                // Every write failure surfaces to callers as an IOException.
                throw IOException("Send error: ${e.message}")
            }
        }
    }

    private fun startConnectionThread() {
        connectionThread = Thread(
            {
                try {
                    // Stops when the thread is interrupted, but a read that is already blocked
                    // ends only when close() shuts the socket and makes it throw.
                    while (connectionThread != null && !connectionThread!!.isInterrupted && inputStream != null) {
                        val msg = try {
                            // Reads with the current version and size limit, which change once the
                            // device's CNXN is handled.
                            AdbProtocol.Message.parse(inputStream!!, protocolVersion, maxData)
                        } catch (e: SocketTimeoutException) {
                            // Read timed out; keep polling.
                            continue
                        }
                        Log.d(AdbConnection.TAG, "RECV: $msg")

                        when (msg.command) {
                            0x48545541 -> { // AUTH
                                if (isTls) {
                                    // AUTH внутри TLS-канала игнорируется.
                                    Log.d(
                                        TAG,
                                        "Received AUTH (type=${msg.arg0}) inside tunnel. Ignoring as per TLS flow.",
                                    )
                                } else {
                                    // A device without TLS sends a token: the first is answered with
                                    // its signature (type 2), a second one, when the device does not
                                    // know the key, with the public key (type 3) for the user to accept.
                                    val reply = if (sentSignature) {
                                        // Sent as type 3 when the device asks again after the
                                        // signature, so the user can accept this key on the
                                        // device.
                                        AdbKeyPair.encodeWithName(keyPair.publicKey as RSAPublicKey, "WearLoad")
                                    } else {
                                        // A token with no payload throws here and ends the
                                        // receiver loop.
                                        AdbKeyPair.signPayload(keyPair.privateKey, msg.payload!!)
                                    }
                                    // The reply type is chosen before the flag is set: the first
                                    // AUTH gets type 2, every later one type 3.
                                    sendPacket(AdbProtocol.generateMessage(0x48545541, if (sentSignature) 3 else 2, 0, reply, protocolVersion))
                                    sentSignature = true
                                }
                            }
                            0x4E584E43 -> { // CNXN
                                // Updated under the lock so connect() sees version, size and the
                                // established flag together when it wakes.
                                synchronized(lock) {
                                    protocolVersion = msg.arg0
                                    maxData = msg.arg1
                                    isConnectionEstablished = true
                                    (lock as Object).notifyAll()
                                }
                                Log.i(
                                    TAG,
                                    "ADB Connection Established! Ver: 0x${Integer.toHexString(
                                        protocolVersion,
                                    )}",
                                )
                            }
                            0x534C5453 -> { // STLS
                                if (isTls) {
                                    Log.w(TAG, "Received STLS inside TLS. Ignoring.")
                                } else {
                                    Log.d(TAG, "Device requested STLS. Performing handshake.")
                                    // Отправляем STLS обратно и начинаем SSL
                                    val stlsMsg = AdbProtocol.generateMessage(
                                        0x534C5453,
                                        0x01000000,
                                        0,
                                        null,
                                        protocolVersion,
                                    )
                                    // Written straight to the raw stream under the lock, bypassing
                                    // sendPacket's logging and its IOException wrapping.
                                    synchronized(lock) {
                                        outputStream?.write(stlsMsg)
                                        outputStream?.flush()
                                    }

                                    try {
                                        val sslContext = SslUtils.getSslContext(
                                            keyPair.privateKey,
                                            keyPair.certificate,
                                        )
                                        val factory = sslContext.socketFactory
                                        // Layers TLS over the already connected TCP socket; the
                                        // final true makes closing the TLS socket close the TCP
                                        // socket too.
                                        val sslSocket = factory.createSocket(
                                            socket,
                                            host,
                                            port,
                                            true,
                                        ) as SSLSocket
                                        sslSocket.useClientMode = true
                                        // Blocks the receiver thread until the handshake finishes,
                                        // so no other message is read meanwhile.
                                        sslSocket.startHandshake()

                                        // Swaps both streams under the lock so no write is split
                                        // between plain and TLS streams; the next loop iteration
                                        // then reads through TLS.
                                        synchronized(lock) {
                                            tlsSocket = sslSocket
                                            inputStream = sslSocket.inputStream
                                            outputStream = sslSocket.outputStream
                                            isTls = true
                                        }

                                        Log.d(TAG, "TLS Established. Sending CNXN inside tunnel.")

                                        synchronized(lock) {
                                            tlsSocket = sslSocket
                                            inputStream = sslSocket.inputStream
                                            outputStream = sslSocket.outputStream
                                            isTls = true
                                        }

                                        // The connection counts as established only when the
                                        // device's CNXN arrives through the tunnel and reaches the
                                        // CNXN branch.
                                        Log.d(AdbConnection.TAG, "TLS Established. Waiting for device CNXN...")
                                    } catch (e: Exception) {
                                        Log.e(AdbConnection.TAG, "TLS Handshake failed: ${e.message}")
                                        // The outer catch records this exception for connect() and
                                        // cleanup() then closes every stream.
                                        throw e // Пробрасываем во внешний блок для разрыва соединения
                                    }
                                }
                            }
                            0x59414B4F -> { // OKAY
                                // arg1 is this side's local ID and arg0 the device's ID for the
                                // stream; OKAYs for unknown IDs are dropped.
                                openedStreams[msg.arg1]?.let { stream ->
                                    synchronized(stream) {
                                        stream.updateRemoteId(msg.arg0)
                                        stream.readyForWrite()
                                        (stream as Object).notifyAll()
                                    }
                                }
                            }
                            0x45545257 -> { // WRTE
                                openedStreams[msg.arg1]?.let { stream ->
                                    synchronized(stream) {
                                        // Each WRTE is acknowledged with an OKAY whose arguments
                                        // are swapped back, local ID first, sent while the stream
                                        // monitor is still held.
                                        stream.addPayload(msg.payload)
                                        // Send OKAY to acknowledge
                                        sendPacket(
                                            AdbProtocol.generateMessage(
                                                0x59414B4F,
                                                msg.arg1,
                                                msg.arg0,
                                                null,
                                                protocolVersion,
                                            ),
                                        )
                                    }
                                }
                            }
                            0x45534C43 -> { // CLSE
                                openedStreams[msg.arg1]?.let { stream ->
                                    synchronized(stream) {
                                        // Removed before notifying so open() and later messages no
                                        // longer find the closed stream.
                                        openedStreams.remove(msg.arg1)
                                        stream.notifyClose(true)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A closed socket means close() caused the error, so it is neither logged nor
                    // recorded.
                    if (!socket.isClosed) {
                        Log.e(TAG, "Loop error: ${e.message}")
                        connectionException = e
                    }
                    // Wakes a connect() still waiting so it can see the failure rather than wait
                    // out its timeout.
                    synchronized(lock) {
                        (lock as Object).notifyAll()
                    }
                } finally {
                    // Runs however the loop ends, so waiting streams are never left hanging.
                    cleanup()
                }
            },
            "Adb-Receiver",
        )
        connectionThread!!.start()
    }

    /**
     * May run twice, from the receiver's finally and from close(); it force-closes streams outside
     * the lock and clears both flags inside it.
     */
    private fun cleanup() {
        openedStreams.values.forEach { it.forceClose() }
        openedStreams.clear()
        synchronized(lock) {
            isConnectionEstablished = false
            connectAttempted = false
            (lock as Object).notifyAll()
        }
    }

    override fun close() {
        synchronized(lock) {
            // Interruption alone does not unblock a socket read; closing the sockets below does.
            connectionThread?.interrupt()
            try {
                tlsSocket?.close()
            } catch (e: Exception) {
            }
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
        // Runs after the lock is released, so stream force-closing never happens while the lock is
        // held.
        cleanup()
    }

    class Builder {
        private var host = "127.0.0.1"
        private var port = 5555
        private var keys: AdbKeyPair? = null

        fun setHost(h: String) = apply { host = h }
        fun setPort(p: Int) = apply { port = p }
        fun setKeyPair(pk: PrivateKey, c: Certificate) = apply { keys = AdbKeyPair(pk, c) }

        fun connect(): AdbConnection {
            // Throws NullPointerException if setKeyPair was never called; connect() uses its
            // default 30 second timeout.
            val conn = AdbConnection(host, port, keys!!, Build.VERSION.SDK_INT)
            conn.connect()
            return conn
        }
    }

    companion object {
        private const val TAG = "AdbConnection"

        fun create(host: String, port: Int, keyPair: AdbKeyPair): AdbConnection {
            // Unlike Builder.connect(), performs no network I/O; the caller must call connect().
            return AdbConnection(host, port, keyPair, Build.VERSION.SDK_INT)
        }
    }
}
