/*
 * Opens a plain TCP socket to host and port, layers a client TLS socket over it using the given
 * key and certificate, and blocks until the handshake completes, then wraps the TLS streams for
 * binary reads and writes.
 */
package com.selmelia.wearload.adb

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.Certificate
import javax.net.ssl.SSLSocket

/**
 * Сопряжение с устройством по ADB; пока выполняется только TLS-рукопожатие.
 */
class AdbPairing(
    private val host: String,
    private val port: Int,
    private val password: ByteArray,
    private val privateKey: PrivateKey,
    private val certificate: Certificate,
    private val deviceName: String = "WearLoad"
) {
    private val TAG = "AdbPairing"

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun start() {
        // Connects at once with no connect or read timeout set, so an unreachable host blocks for
        // as long as the system allows.
        val socket = Socket(host, port)
        socket.tcpNoDelay = true
        
        val sslContext = SslUtils.getSslContext(privateKey, certificate)
        val sslSocketFactory = sslContext.socketFactory
        // The final true makes closing the TLS socket also close the underlying TCP socket.
        val tlsSocket = sslSocketFactory.createSocket(socket, host, port, true) as SSLSocket
        
        tlsSocket.startHandshake()
        Log.d(TAG, "TLS Handshake завершен")
        
        val inputStream = DataInputStream(tlsSocket.inputStream)
        val outputStream = DataOutputStream(tlsSocket.outputStream)
        
        throw UnsupportedOperationException("Полная реализация Pairing на Kotlin в процессе разработки. Используйте AdbConnection для обычных подключений.")
    }
}
