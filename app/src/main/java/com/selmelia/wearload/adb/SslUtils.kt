/*
 * Supplies the TLS pieces for ADB over Wi-Fi: an RSA key pair, a self-signed certificate for it,
 * an SSLContext that always presents that certificate, and a key exported from the session.
 * Callers generate the pair, certify it, and pass key and certificate to getSslContext.
 * exportKeyFromSslSocket needs a socket whose handshake has finished, since keying material exists
 * only after it.
 */
package com.selmelia.wearload.adb

import java.math.BigInteger
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.conscrypt.Conscrypt

/**
 * TLS for ADB over Wi-Fi. The device wants TLS 1.3 with our certificate as the client identity
 * and a key exported from the session for pairing, which Conscrypt (BoringSSL, as on Android) offers.
 */
object SslUtils {
    // Label of the exported keying material (RFC 5705) that pairing mixes into the SPAKE2 password
    private const val EXPORTED_KEY_LABEL = "adb-label\u0000"
    /**
     * Pairing reads 64 bytes of exported material, and no context value is passed with the label.
     */
    private const val EXPORT_KEY_SIZE = 64

    fun getSslContext(privateKey: PrivateKey, certificate: Certificate): SSLContext {
        // One fixed identity for both roles; the device's self-signed certificate is trusted as is.
        val keyManager = object : X509KeyManager {
            // Every alias query answers "adb". Whatever key types or issuers the peer lists, the
            // chain and key below are the ones used.
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("adb")
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = "adb"
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("adb")
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = "adb"
            override fun getCertificateChain(alias: String?) = arrayOf(certificate as X509Certificate)
            override fun getPrivateKey(alias: String?) = privateKey
        }
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        // A fresh Conscrypt provider makes this context produce Conscrypt sockets, which
        // Conscrypt.exportKeyingMaterial in exportKeyFromSslSocket works on.
        val context = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider())
        // Null lets the provider pick its default random source.
        context.init(arrayOf(keyManager), arrayOf(trustManager), null)
        return context
    }

    fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        return generator.generateKeyPair()
    }

    fun generateSelfSignedCertificate(keyPair: KeyPair): X509Certificate {
        // Issuer and subject are the same name, and the key pair's own private key signs it below,
        // which makes it self-signed.
        val name = X500Name("CN=WearLoad")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name,
            BigInteger.valueOf(now),
            Date(now),
            Date(now + 30L * 365 * 24 * 3600 * 1000),
            name,
            keyPair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    fun exportKeyFromSslSocket(socket: SSLSocket): ByteArray =
        Conscrypt.exportKeyingMaterial(socket, EXPORTED_KEY_LABEL, null, EXPORT_KEY_SIZE)
}
