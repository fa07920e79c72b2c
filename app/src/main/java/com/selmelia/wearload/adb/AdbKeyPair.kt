/*
 * Holds the RSA private key and self-signed certificate that identify this host to a device, used
 * both for TLS client authentication and for answering AUTH tokens. generate() creates a fresh
 * pair through SslUtils, and the two helpers hand off to AdbKeyUtils for the public-key and
 * signature replies AdbConnection sends.
 */
package com.selmelia.wearload.adb

import app.lorvitia.AdbKeyUtils
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.interfaces.RSAPublicKey
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.security.auth.Destroyable
import org.bouncycastle.operator.OperatorCreationException

class AdbKeyPair(val privateKey: PrivateKey, var certificate: Certificate) : Destroyable {
    // Convenience getter
    val publicKey: PublicKey
        get() = certificate.publicKey

    companion object {
        @Throws(NoSuchAlgorithmException::class, CertificateException::class, OperatorCreationException::class)
        fun generate(): AdbKeyPair {
            val keyPair = SslUtils.generateKeyPair()
            val certificate = SslUtils.generateSelfSignedCertificate(keyPair)
            return AdbKeyPair(keyPair.private, certificate)
        }

        @Throws(InvalidKeyException::class)
        fun encodeWithName(publicKey: RSAPublicKey, name: String): ByteArray {
            return AdbKeyUtils.encodeWithName(publicKey, name)
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class,
        )
        fun signPayload(privateKey: PrivateKey, payload: ByteArray): ByteArray {
            return AdbKeyUtils.adbAuthSign(privateKey, payload)
        }
    }

    /**
     * Only a private key that implements Destroyable is wiped; any failure is swallowed and the
     * certificate is left untouched.
     */
    override fun destroy() {
        try {
            (privateKey as? Destroyable)?.destroy()
        } catch (e: Exception) {
        }
    }
}
