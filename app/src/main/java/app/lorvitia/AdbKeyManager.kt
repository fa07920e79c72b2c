/*
 * Creates and loads an RSA key pair kept in the Android Keystore under the alias "adblib", with a
 * self-signed certificate. loadSigningKey opens the keystore and calls createKeyPair only when
 * that alias is missing. It then returns the private key and its certificate as a pair. The two
 * functions share only the alias string, so a change to it must be made in both.
 */
package app.lorvitia

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.Calendar
import javax.security.auth.x500.X500Principal

object AdbKeyManager {
    fun createKeyPair() {
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )

        val startDate : Calendar = Calendar.getInstance()
        val endDate : Calendar = Calendar.getInstance()
        // The certificate is valid from the moment of creation until thirty years later, so a key
        // made in year Y expires in year Y+30.
        endDate.add(Calendar.YEAR, 30)

        val parameterSpecBuilder = KeyGenParameterSpec.Builder(
            "adblib",
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN
        )
            .apply {
                setCertificateSubject(X500Principal("CN=${"WearLoad"}"))
                // The serial is the creation time in milliseconds, so keys made at different
                // moments get different serials.
                setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
                setCertificateNotBefore(startDate.getTime())
                setCertificateNotAfter(endDate.getTime())
                setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_NONE
                )
                setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            }


        kpg.initialize(parameterSpecBuilder.build())
        // The new pair is stored in the keystore under the alias; the returned object is dropped
        // because callers read it back through loadSigningKey.
        kpg.generateKeyPair()
    }

    fun loadSigningKey(context: Context): Pair<PrivateKey, Certificate>? {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        if (!ks.containsAlias("adblib")) {
            createKeyPair()
        }
        // The as? cast gives null when the entry is not a private-key entry, and the function then
        // returns null instead of throwing.
        val entry = ks.getEntry("adblib", null) as? KeyStore.PrivateKeyEntry
        return if (entry != null) {
            entry.privateKey to entry.certificate
        } else null
    }
}
