/*
 * Pairs with an ADB daemon over TLS. start connects and handshakes, then exports keying material
 * from the session and appends it to the password for an AdbPairingAuth exchange. It then sends
 * our public key inside an encrypted PeerInfo. Every message goes through writePacket and
 * readPacket, which share a 6-byte header format. The exchange runs in a fixed order: type 0
 * message out, type 0 reply in, cipher init, type 1 PeerInfo out, type 1 reply in. The socket is
 * closed on every exit path, and on success the caller's key pair is returned unchanged.
 */
package com.selmelia.wearload.adb

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLSocket

object AdbPairingConnection {

    private const val TAG = "AdbPairingConnection"
    private const val EXPORT_KEY_SIZE = 64
    // Fixed size of the PeerInfo buffer that gets encrypted and sent
    private const val MAX_PEER_INFO_SIZE = 8192
    // Upper bound for a received packet payload (encrypted PeerInfo plus cipher overhead)
    private const val MAX_PAYLOAD_SIZE = MAX_PEER_INFO_SIZE * 2

    // Packet layout: 1 byte version, 1 byte type, 4 byte big-endian payload size, payload
    private fun readPacket(socket: SSLSocket): Pair<Int, ByteArray> {
        // A stream read may return fewer bytes than asked for, so both the header loop and the
        // payload loop keep reading until the buffer is full. A return of -1 ends the packet with
        // IOException.
        val headerBuf = ByteArray(6)
        var totalRead = 0
        while (totalRead < 6) {
            val read = socket.inputStream.read(headerBuf, totalRead, 6 - totalRead)
            if (read < 0) throw IOException("EOF Header")
            totalRead += read
        }

        val buffer = ByteBuffer.wrap(headerBuf).order(ByteOrder.BIG_ENDIAN)
        val version = buffer.get()
        val type = buffer.get()
        val payloadSize = buffer.int

        // The size is checked before allocation, so a negative value or one above 16384 never
        // reaches ByteArray. A size of 0 skips the read loop and returns an empty payload.
        if (version != 1.toByte()) throw IOException("Unsupported version: $version")
        if (payloadSize < 0 || payloadSize > MAX_PAYLOAD_SIZE) {
            throw IOException("Invalid payload size: $payloadSize")
        }

        val payload = ByteArray(payloadSize)
        var offset = 0
        while (offset < payloadSize) {
            val read = socket.inputStream.read(payload, offset, payloadSize - offset)
            if (read < 0) throw IOException("EOF Payload")
            offset += read
        }

        // The type byte is sign-extended when widened, so a header byte of 0xFF comes back as -1.
        return type.toInt() to payload
    }

    private fun writePacket(socket: SSLSocket, type: Int, payload: ByteArray) {
        // Header and payload go out as one array in one write. The flush that follows makes the
        // packet leave before the caller blocks in readPacket.
        val buffer = ByteBuffer.allocate(6 + payload.size).order(ByteOrder.BIG_ENDIAN)
        buffer.put(1) // Version
        buffer.put(type.toByte())
        buffer.putInt(payload.size)
        buffer.put(payload)
        socket.outputStream.write(buffer.array())
        socket.outputStream.flush()
    }

    fun start(host: String, port: Int, password: String, ourKeys: AdbKeyPair): AdbKeyPair {
        Log.d(TAG, "Запуск сопряжения с $host:$port")

        var socket: SSLSocket? = null
        try {
            val sslContext = SslUtils.getSslContext(ourKeys.privateKey, ourKeys.certificate)
            socket = sslContext.socketFactory.createSocket() as SSLSocket
            socket.tcpNoDelay = true
            
            // The connect times out after 10000 ms, but no read timeout is set here, so readPacket
            // can block until the peer answers or closes.
            socket.connect(InetSocketAddress(host, port), 10000)
            socket.startHandshake()
            Log.d(TAG, "TLS рукопожатие успешно.")

            // Keying material exported from the TLS session
            val material = SslUtils.exportKeyFromSslSocket(socket)
            Log.d(TAG, "Материал экспортирован: ${material.size} байт")

            // Создаем SPAKE2 сообщения
            val passwordBytes = password.toByteArray()
            // The secret is the password bytes in the platform default charset followed by the
            // exported material. For example, a 6-character ASCII code with 64 bytes of material
            // gives 70 bytes.
            val rawPassword = ByteArray(passwordBytes.size + material.size)
            System.arraycopy(passwordBytes, 0, rawPassword, 0, passwordBytes.size)
            System.arraycopy(material, 0, rawPassword, passwordBytes.size, material.size)
            
            val pairAuth = AdbPairingAuth(rawPassword)
            val msgData = pairAuth.msg
            
            Log.d(TAG, "Отправка SPAKE2 сообщения...")
            writePacket(socket, 0, msgData)
            
            // Wait for Peer Msg (Type 0 Response)
            val peerMsgPkt = readPacket(socket)
            val peerMsgType = peerMsgPkt.first
            val theirMessage = peerMsgPkt.second
            
            if (peerMsgType != 0) {
                throw IOException("Неверный тип ответа: $peerMsgType")
            }
            
            Log.d(TAG, "Получен SPAKE2 ответ (${theirMessage.size} байт)")
            
            // SPAKE2 init
            if (!pairAuth.initCipher(theirMessage)) {
                // A false return aborts pairing before our public key is encrypted or sent.
                Log.w(TAG, "Ошибка инициализации с комбинированным паролем. Это может быть фатально.")
                throw IOException("SPAKE2 Init Failed")
            }
            
            // PeerInfo
            val certBytes = AdbKeyPair.encodeWithName(ourKeys.publicKey as RSAPublicKey, "WearLoad")
            // PeerInfo is always the full 8192-byte buffer: a type byte of 0, then certBytes, then
            // zero padding. If certBytes is longer than 8191 bytes, put throws
            // BufferOverflowException.
            val peerInfo = ByteBuffer.allocate(MAX_PEER_INFO_SIZE).order(ByteOrder.BIG_ENDIAN)
            peerInfo.put(0.toByte())
            peerInfo.put(certBytes)
            
            val peerInfoData = pairAuth.encrypt(peerInfo.array()) ?: throw IOException("Encryption failed")
            
            Log.d(TAG, "Отправка PeerInfo...")
            writePacket(socket, 1, peerInfoData)
            
            val theirPeerInfoPkt = readPacket(socket)
            val theirPeerInfoType = theirPeerInfoPkt.first
            // Only the reply's type is checked here; its payload is not used.
            if (theirPeerInfoType != 1) {
                throw IOException("PeerInfo exchange failed: type $theirPeerInfoType")
            }
            Log.d(TAG, "СОПРЯЖЕНИЕ УСПЕШНО ЗАВЕРШЕНО!")

            return ourKeys

        } catch (e: Exception) {
            // Errors are logged and rethrown unchanged, so callers see the original exception
            // type.
            Log.e(TAG, "Ошибка сопряжения: ${e.message}")
            throw e
        } finally {
            // Exceptions from close are swallowed so they cannot replace the returned value or an
            // exception already propagating.
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}
