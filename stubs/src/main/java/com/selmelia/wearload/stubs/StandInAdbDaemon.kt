// Stands in for the watch's ADB daemon with wireless debugging on (a device, which cannot be had here).
// It listens on two free loopback ports: pairing (TLS 1.3, then SPAKE2 over edwards25519 as BoringSSL
// does it, as "bob", then PeerInfo under AES-128-GCM) and connection (CNXN, STLS, TLS 1.3 with the
// paired client key required, CNXN, then OPEN/OKAY/WRTE/CLSE streams). Shell commands are answered
// from what the run has told it: installed packages, app ops and granted permissions.
package com.selmelia.wearload.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.conscrypt.Conscrypt

/** [installName] is the package an `pm install -S` installs as (the daemon reads no APK). */
class StandInAdbDaemon(private val pairingCode: String, private val installName: String) : Closeable {
    val installed = ConcurrentHashMap<String, ByteArray>()
    val appOps = ConcurrentHashMap<String, String>()
    val granted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Permissions `dumpsys package` lists for a package, each with its granted state. */
    val requested = ConcurrentHashMap<String, List<String>>()
    val commands = CopyOnWriteArrayList<String>()
    /** When set, an install stream is closed by the daemon after its first chunk. */
    @Volatile var breakInstalls = false

    /**
     * Paired keys last only as long as this object; adbd writes them to its key file on the
     * device, so they survive restarts.
     */
    private val pairedKeys: MutableSet<BigInteger> = ConcurrentHashMap.newKeySet()
    private val pairingServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val adbServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val pairingPort get() = pairingServer.localPort
    val port get() = adbServer.localPort
    private val sslContext: SSLContext

    init {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val now = Date()
        val certificate = AndroidKeyStoreProvider.selfSignedCertificate(keyPair, "CN=adbd", BigInteger.ONE, now, Date(now.time + 86_400_000))
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("adbd", keyPair.private, CharArray(0), arrayOf(certificate))
        }
        val provider = Conscrypt.newProvider()
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }.keyManagers
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        sslContext = SSLContext.getInstance("TLSv1.3", provider).apply { init(keyManagers, arrayOf(trustAll), null) }
        serve(pairingServer) { pair(it) }
        serve(adbServer) { session(it) }
    }

    private fun serve(server: ServerSocket, handler: (Socket) -> Unit) = Thread {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: IOException) { break }
            Thread { socket.use { try { handler(it) } catch (e: Exception) { } } }.start()
        }
    }.apply { isDaemon = true }.start()

    private fun serverTls(socket: Socket): SSLSocket {
        val tls = sslContext.socketFactory.createSocket(socket, "localhost", socket.port, true) as SSLSocket
        tls.useClientMode = false
        tls.needClientAuth = true
        tls.startHandshake()
        return tls
    }

    // Pairing packets: version 1, type, big-endian payload size, payload.
    private fun readPairingPacket(input: DataInputStream): Pair<Int, ByteArray> {
        // The version byte is skipped unchecked, and the callers ignore the type, while adbd's
        // pairing rejects packets with an unsupported version or an unexpected type.
        input.readByte()
        val type = input.readByte().toInt()
        return type to ByteArray(input.readInt()).also { input.readFully(it) }
    }

    private fun writePairingPacket(output: OutputStream, type: Int, payload: ByteArray) {
        output.write(ByteBuffer.allocate(6 + payload.size).put(1).put(type.toByte()).putInt(payload.size).put(payload).array())
        output.flush()
    }

    private fun pair(socket: Socket) {
        val tls = serverTls(socket)
        val input = DataInputStream(tls.inputStream)
        val material = Conscrypt.exportKeyingMaterial(tls, "adb-label\u0000", null, 64)
        val spake = Spake2Bob(pairingCode.toByteArray() + material)
        val clientMsg = readPairingPacket(input).second
        writePairingPacket(tls.outputStream, 0, spake.msg)
        val key = spake.key(clientMsg) ?: return
        val nonce = ByteArray(12)
        val peerInfo = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            doFinal(readPairingPacket(input).second) // a wrong code fails here and the daemon hangs up
        }
        // PeerInfo: type 0, then "<base64 of the adbd RSA key struct> <name>\0"; the modulus follows two words.
        val text = String(peerInfo, 1, peerInfo.size - 1, Charsets.UTF_8)
        val struct = Base64.getDecoder().decode(text.substringBefore(' '))
        pairedKeys.add(BigInteger(1, struct.copyOfRange(8, 8 + 256).reversedArray()))
        val reply = ByteArray(8192).also { "standin-adbd".toByteArray().copyInto(it, 1) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
            doFinal(reply)
        }
        writePairingPacket(tls.outputStream, 1, sealed)
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    private fun read(input: DataInputStream): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        return Message(command, arg0, arg1, ByteArray(buffer.int).also { input.readFully(it) })
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        synchronized(output) {
            output.write(
                ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                    .putInt(payload.size).putInt(0).putInt(command.inv()).put(payload).array(),
            )
            output.flush()
        }
    }

    private fun session(socket: Socket) {
        val plain = DataInputStream(socket.getInputStream())
        if (read(plain).command != CNXN) return
        send(socket.getOutputStream(), STLS, 0x01000000, 0)
        if (read(plain).command != STLS) return
        val tls = serverTls(socket)
        // Like adbd, only a client whose key was paired may go on.
        if ((tls.session.peerCertificates[0].publicKey as RSAPublicKey).modulus !in pairedKeys) return
        val input = DataInputStream(tls.inputStream)
        val output = tls.outputStream
        // The banner names only the product, with no model, device or features list, unlike
        // adbd's, so a client sees no optional features such as shell v2.
        send(output, CNXN, 0x01000001, 0x100000, "device::ro.product.name=standin;\u0000".toByteArray())
        var nextId = 1
        // Our stream id -> (client's id, bytes still expected by a pm install, bytes received)
        val installs = HashMap<Int, Triple<Int, Long, ByteArrayOutputStream>>()
        while (true) {
            val msg = read(input)
            when (msg.command) {
                OPEN -> {
                    val id = nextId++
                    val command = String(msg.payload, Charsets.UTF_8).trimEnd('\u0000').removePrefix("shell:")
                    commands.add(command)
                    send(output, OKAY, id, msg.arg0)
                    val size = Regex("pm install -S (\\d+)").find(command)?.groupValues?.get(1)?.toLong()
                    if (size != null) {
                        installs[id] = Triple(msg.arg0, size, ByteArrayOutputStream())
                    } else {
                        // The command is never run: answer builds canned output, which goes out in
                        // one WRTE when it is not empty, and then the stream is closed.
                        answer(command).takeIf { it.isNotEmpty() }?.let { send(output, WRTE, id, msg.arg0, it.toByteArray()) }
                        send(output, CLSE, id, msg.arg0)
                    }
                }
                WRTE -> {
                    // Writes to streams other than a pending install are dropped without an OKAY,
                    // and the client's OKAY and CLSE messages are ignored; adbd acknowledges and
                    // tracks every stream.
                    val install = installs[msg.arg1] ?: continue
                    send(output, OKAY, msg.arg1, msg.arg0)
                    install.third.write(msg.payload)
                    if (breakInstalls) {
                        installs.remove(msg.arg1)
                        send(output, CLSE, msg.arg1, msg.arg0)
                    } else if (install.third.size() >= install.second) {
                        installs.remove(msg.arg1)
                        installed[installName] = install.third.toByteArray()
                        send(output, WRTE, msg.arg1, msg.arg0, "Success\n".toByteArray())
                        send(output, CLSE, msg.arg1, msg.arg0)
                    }
                }
            }
        }
    }

    private fun answer(command: String): String {
        val words = command.trim().split(Regex("\\s+"))
        return when {
            words[0] == "echo" -> words.drop(1).joinToString(" ") + "\n"
            command.startsWith("pm list packages") ->
                installed.keys.filter { it.contains(words.getOrElse(3) { "" }) }.joinToString("") { "package:$it\n" }
            command.startsWith("pm uninstall") -> if (installed.remove(words[2]) != null) "Success\n" else "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
            command.startsWith("appops set") -> { appOps["${words[2]} ${words[3]}"] = words[4]; "" }
            command.startsWith("appops get") -> "${words[3]}: ${appOps["${words[2]} ${words[3]}"] ?: "default"}\n"
            // Any permission is recorded as granted; on a device pm grant fails unless the package
            // declares that permission.
            command.startsWith("pm grant") -> { granted.add("${words[2]} ${words[3]}"); "" }
            command.startsWith("pm revoke") -> { granted.remove("${words[2]} ${words[3]}"); "" }
            // The output holds only one line per permission with its granted state, where the
            // device's dumpsys package prints far more.
            command.startsWith("dumpsys package") ->
                (requested[words[2]].orEmpty() + granted.filter { it.startsWith(words[2] + " ") }.map { it.substringAfter(' ') })
                    .distinct().joinToString("") { "    $it: granted=${"${words[2]} $it" in granted}\n" }
            else -> "/system/bin/sh: ${words[0]}: inaccessible or not found\n"
        }
    }

    override fun close() {
        pairingServer.close()
        adbServer.close()
    }

    /** BoringSSL's SPAKE2 as the responder ("bob"): masks with N, unmasks the client's message with M. */
    private class Spake2Bob(password: ByteArray) {
        private val privateKey = BigInteger(1, ByteArray(64).also { SecureRandom().nextBytes(it) }).mod(ORDER).shiftLeft(3)
        private val passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
        private val passwordScalar = BigInteger(1, passwordHash.reversedArray()).mod(ORDER).let { h ->
            generateSequence(h) { it.add(ORDER) }.first { it.toInt() and 7 == 0 }
        }
        val msg = encode(add(multiply(BASE, privateKey), multiply(N, passwordScalar)))

        fun key(clientMsg: ByteArray): SecretKeySpec? {
            val client = decode(clientMsg) ?: return null
            val shared = encode(multiply(add(client, negate(multiply(M, passwordScalar))), privateKey))
            val sha = MessageDigest.getInstance("SHA-512")
            val names = listOf("adb pair client\u0000".toByteArray(), "adb pair server\u0000".toByteArray())
            for (part in names + listOf(clientMsg, msg, shared, passwordHash)) {
                sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array())
                sha.update(part)
            }
            val key = ByteArray(16)
            HKDFBytesGenerator(SHA256Digest()).apply {
                init(HKDFParameters(sha.digest(), null, "adb pairing_auth aes-128-gcm key".toByteArray()))
            }.generateBytes(key, 0, key.size)
            return SecretKeySpec(key, "AES")
        }
    }

    private class Point(val x: BigInteger, val y: BigInteger)

    private companion object {
        const val CNXN = 0x4E584E43
        const val STLS = 0x534C5453
        const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F
        const val WRTE = 0x45545257
        const val CLSE = 0x45534C43

        val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        val ORDER: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        val I: BigInteger = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)
        // y = 4/5, x even
        val BASE = decode(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P).toByteArray().reversedArray().copyOf(32))!!
        val M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        val N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!

        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        fun add(a: Point, b: Point): Point {
            val t = D.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).mod(P)
            val x = a.x.multiply(b.y).add(a.y.multiply(b.x)).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P)
            val y = a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(t).modInverse(P)).mod(P)
            return Point(x, y)
        }

        fun negate(a: Point) = Point(P.subtract(a.x).mod(P), a.y)

        fun multiply(a: Point, scalar: BigInteger): Point =
            (scalar.bitLength() - 1 downTo 0).fold(Point(BigInteger.ZERO, BigInteger.ONE)) { r, i ->
                add(r, r).let { if (scalar.testBit(i)) add(it, a) else it }
            }

        fun encode(a: Point): ByteArray = a.y.toByteArray().reversedArray().copyOf(32).also {
            if (a.x.testBit(0)) it[31] = (it[31].toInt() or 0x80).toByte()
        }

        fun decode(bytes: ByteArray): Point? {
            val y = BigInteger(1, bytes.reversedArray()).clearBit(255)
            val y2 = y.multiply(y)
            val u = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P)
            var x = u.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).subtract(u).mod(P).signum() != 0) x = x.multiply(I).mod(P)
            if (x.multiply(x).subtract(u).mod(P).signum() != 0) return null
            if (x.testBit(0) != (bytes[31].toInt() and 0x80 != 0)) x = P.subtract(x)
            return Point(x, y)
        }
    }
}

/** Runs the daemon alone, as a watch with wireless debugging on: the pairing code is the first argument (123456 if none). */
fun main(args: Array<String>) {
    val code = args.getOrElse(0) { "123456" }
    val daemon = StandInAdbDaemon(code, "com.example.wearload")
    println("ADB stand-in on 127.0.0.1: pairing port ${daemon.pairingPort} (code $code), connection port ${daemon.port}")
    Thread.currentThread().join()
}
