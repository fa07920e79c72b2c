/*
 * Drives AdbManager against a StandInAdbDaemon over loopback. It checks pairing with the daemon's
 * six-digit code, connecting on the daemon's second port, a verification echo and appops shell
 * commands. It also checks a handshake with a hand-written server socket that answers the
 * manager's first message with a token to sign. setUp registers the AndroidKeyStoreProvider before
 * each manager is built. tearDown disconnects the manager before closing the daemon.
 */
package app.lorvitia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.adb.AdbProtocol
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import com.selmelia.wearload.stubs.StandInAdbDaemon
import java.net.InetAddress
import java.net.ServerSocket
import javax.crypto.Cipher
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbManagerTest {
    /**
     * The pairing code given here is the one the tests pass to pair.
     */
    private val daemon = StandInAdbDaemon("482913", "com.example.wearload")
    private lateinit var manager: AdbManager

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.register()
        manager = AdbManager(ApplicationProvider.getApplicationContext<Context>())
    }

    @After
    fun tearDown() {
        runBlocking { manager.disconnect() }
        daemon.close()
    }

    @Test
    fun pairsConnectsAndVerifiesWithEcho() = runBlocking {
        assertTrue(manager.pair("127.0.0.1", daemon.pairingPort, "482913"))
        assertTrue(manager.connect("127.0.0.1", daemon.port))
        assertTrue(manager.verifyConnection())
        // Setting and then reading the op shows that the daemon keeps appops state between shell
        // commands.
        manager.shell("appops set com.example.wearload REQUEST_INSTALL_PACKAGES allow")
        assertEquals("REQUEST_INSTALL_PACKAGES: allow\n", manager.shell("appops get com.example.wearload REQUEST_INSTALL_PACKAGES"))
        // checkPermission is expected to read the allow state set two lines above.
        assertTrue(manager.checkPermission("com.example.wearload"))
        // The first command the daemon recorded is the echo sent by verifyConnection, ahead of
        // both shell calls.
        assertEquals("echo success", daemon.commands.first())
    }

    @Test
    fun connectsToADeviceThatSendsAuthOnThePlainChannel() = runBlocking {
        // A device without TLS answers CNXN with an AUTH token and takes the token's signature.
        val publicKey = AdbKeyManager.loadSigningKey(ApplicationProvider.getApplicationContext())!!.second.publicKey
        // Port 0 picks any free port. The backlog is 1 and the socket binds to loopback only, for
        // the single connection this test expects.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { socket ->
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                // Reads and discards the manager's opening message.
                AdbProtocol.Message.parse(input, 0x01000000, 0x100000) // CNXN
                // A fresh 20-byte token each run, so a fixed or replayed signature cannot pass.
                val token = Random.nextBytes(20)
                output.write(AdbProtocol.generateMessage(0x48545541, 1, 0, token, 0x01000000))
                val reply = AdbProtocol.Message.parse(input, 0x01000000, 0x100000)
                // Applying the public key in raw mode to the signature gives back the signed
                // block, which must end in the token's 20 bytes.
                val signed = Cipher.getInstance("RSA/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }.doFinal(reply.payload)
                // The connect reply is sent only for a reply with arg0 2 and a matching token;
                // otherwise nothing comes back and the assertion on connect fails.
                if (reply.arg0 == 2 && signed.takeLast(20) == token.toList()) {
                    output.write(AdbProtocol.generateMessage(0x4E584E43, 0x01000000, 4096, "device::\u0000".toByteArray(), 0x01000000))
                }
                // Blocks on one byte so the socket stays open until the manager writes again or
                // disconnects, and connect does not meet a closed stream.
                input.read()
            }
        }
        try {
            assertTrue(manager.connect("127.0.0.1", server.localPort))
        } finally {
            // Closes only the listening socket. The accepted socket is closed by use when the
            // thread ends.
            server.close()
        }
    }
}
