package app.lorvitia

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher

object AdbKeyUtils {
    private const val KEY_LENGTH_WORDS = 64

    // DER prefix of a SHA-1 DigestInfo; ADB signs its AUTH token as if it were a SHA-1 digest.
    private val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    private fun littleEndianWords(value: BigInteger, buffer: ByteBuffer) {
        val bytes = value.toByteArray().reversedArray().copyOf(KEY_LENGTH_WORDS * 4)
        buffer.put(bytes)
    }

    /**
     * The key as adbd stores it: base64 of the 524-byte mincrypt RSAPublicKey (word count, -1/n[0]
     * mod 2^32, modulus, R^2 mod n, exponent; all little-endian), a space, the name and a NUL.
     */
    fun encodeWithName(publicKey: RSAPublicKey, name: String): ByteArray {
        val n = publicKey.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val buffer = ByteBuffer.allocate(4 + 4 + KEY_LENGTH_WORDS * 8 + 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(KEY_LENGTH_WORDS)
        buffer.putInt(n.mod(r32).modInverse(r32).negate().mod(r32).toInt())
        littleEndianWords(n, buffer)
        littleEndianWords(BigInteger.ONE.shiftLeft(KEY_LENGTH_WORDS * 32).pow(2).mod(n), buffer)
        buffer.putInt(publicKey.publicExponent.toInt())
        return (Base64.getEncoder().encodeToString(buffer.array()) + " " + name + "\u0000").toByteArray(Charsets.UTF_8)
    }

    /**
     * PKCS#1 v1.5 signature of the payload as a SHA-1 digest, made with the raw RSA operation
     * (the only one the keystore key allows besides SHA-256 signing).
     */
    fun adbAuthSign(privateKey: PrivateKey, payload: ByteArray): ByteArray {
        val digestInfo = SHA1_DIGEST_INFO + payload
        val padded = ByteArray(KEY_LENGTH_WORDS * 4) { 0xFF.toByte() }
        padded[0] = 0
        padded[1] = 1
        padded[padded.size - digestInfo.size - 1] = 0
        digestInfo.copyInto(padded, padded.size - digestInfo.size)
        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(padded)
    }
}
