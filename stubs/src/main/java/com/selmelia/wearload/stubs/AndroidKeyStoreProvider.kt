// Stands in for the device's AndroidKeyStore: a JCA provider under the same name that makes RSA keys
// from a KeyGenParameterSpec (alias, certificate subject, serial, validity) and keeps them, with their
// self-signed certificates, in memory for the run. Robolectric has no keystore; the launchers and tests
// call register() as the platform does on a device.
package com.selmelia.wearload.stubs

import android.security.keystore.KeyGenParameterSpec
import java.math.BigInteger
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "Stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        // Only RSA pairs are offered; the device keystore also generates EC and symmetric keys.
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec!!
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            val keyPair = generator.generateKeyPair()
            // Keys are made in software, the private key is exportable and the spec's purposes and
            // authentication rules go unenforced, unlike on a device.
            entries[spec.keystoreAlias] = keyPair.private to selfSignedCertificate(
                keyPair, spec.certificateSubject.name, spec.certificateSerialNumber,
                spec.certificateNotBefore, spec.certificateNotAfter,
            )
            return keyPair
        }
    }

    class Store : KeyStoreSpi() {
        // The device keystore takes no password for its entries.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.first, arrayOf(it.second)) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.second) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second?.notBefore
        /**
         * Importing a key throws here; the device keystore accepts imported keys and certificates.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.second == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Stream and password are ignored; the device keystore rejects a stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        /**
         * Entries belong to the class, shared by every provider instance and lost with the
         * process; the device keystore keeps them.
         */
        private val entries = ConcurrentHashMap<String, Pair<PrivateKey, X509Certificate>>()

        /** Puts a fresh provider in place of any earlier one (a new test sandbox loads new classes). */
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }

        fun selfSignedCertificate(keyPair: KeyPair, subject: String, serial: BigInteger, notBefore: Date, notAfter: Date): X509Certificate {
            val name = X500Name(subject)
            val builder = JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, keyPair.public)
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
            return JcaX509CertificateConverter().getCertificate(builder.build(signer))
        }
    }
}
