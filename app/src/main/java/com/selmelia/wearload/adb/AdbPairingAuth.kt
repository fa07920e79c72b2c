package com.selmelia.wearload.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * The client's side of ADB pairing: SPAKE2 over edwards25519 as BoringSSL does it (we are
 * "alice"), then an AES-128-GCM key made with HKDF-SHA256 from the SPAKE2 key.
 */
class AdbPairingAuth(password: ByteArray) {
    /**
     * Both names are NUL-terminated 16-byte strings that enter the transcript hash, so they must
     * match the peer's byte for byte.
     */
    private val myName = "adb pair client\u0000".toByteArray(Charsets.UTF_8)
    private val theirName = "adb pair server\u0000".toByteArray(Charsets.UTF_8)

    // A random scalar below the group order, times the cofactor 8.
    private val privateKey = BigInteger(1, ByteArray(64).also { SecureRandom().nextBytes(it) }.reversedArray())
        .mod(ORDER).shiftLeft(3)
    /**
     * The full password is hashed once and reused both for the scalar and as the last transcript
     * part.
     */
    private val passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
    private val passwordScalar = passwordScalar(passwordHash)

    /** Our SPAKE2 message: privateKey·B + passwordScalar·M. */
    val msg: ByteArray = encode(add(multiply(BASE, privateKey), multiply(M, passwordScalar)))

    /**
     * Stays null until initCipher succeeds; encrypt() returns null before that.
     */
    private var cipherKey: SecretKeySpec? = null
    /**
     * Each encrypt() uses the next value, so no nonce repeats for this key.
     */
    private var encryptSequence = 0L

    /** Takes the peer's SPAKE2 message; false when it is no point of the curve. */
    fun initCipher(theirMsg: ByteArray): Boolean {
        // A message that does not decode to a curve point fails the call without setting a key.
        val their = decode(theirMsg) ?: return false
        // Removes the peer's mask: their message minus passwordScalar·N.
        val unmasked = add(their, negate(multiply(N, passwordScalar)))
        val shared = encode(multiply(unmasked, privateKey))
        val sha = MessageDigest.getInstance("SHA-512")
        // Each part is prefixed by its length as 8 little-endian bytes. For example, a 16-byte
        // name gets 10 00 00 00 00 00 00 00.
        for (part in listOf(myName, theirName, msg, theirMsg, shared, passwordHash)) {
            sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array())
            sha.update(part)
        }
        val key = ByteArray(16)
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // No salt; the SHA-512 transcript is the input key and 16 bytes are drawn for AES-128.
        hkdf.init(HKDFParameters(sha.digest(), null, "adb pairing_auth aes-128-gcm key".toByteArray(Charsets.UTF_8)))
        hkdf.generateBytes(key, 0, key.size)
        cipherKey = SecretKeySpec(key, "AES")
        return true
    }

    /** AES-128-GCM with a 12-byte nonce that holds the message counter (little-endian). */
    fun encrypt(data: ByteArray): ByteArray? {
        val key = cipherKey ?: return null
        // The counter fills the first 8 bytes and the last 4 stay zero. For example, counter 1
        // gives 01 followed by 11 zero bytes.
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(encryptSequence++).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag is appended, so the output is 16 bytes longer than the input.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return cipher.doFinal(data)
    }

    private class Point(val x: BigInteger, val y: BigInteger)

    private companion object {
        /**
         * P = 2^255 − 19.
         */
        val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        val ORDER: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        /**
         * D = −121665/121666 mod P.
         */
        val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        /**
         * 2^((P−1)/4) mod P squares to −1 because P ≡ 5 (mod 8).
         */
        val SQRT_MINUS_ONE: BigInteger = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)
        val BASE = Point(
            BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
            BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960"),
        )
        // BoringSSL's fixed SPAKE2 points, found by hashing "edwards25519 point generation seed (M)" / "(N)".
        val M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        val N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!

        /**
         * Expects an even-length string of hex digits.
         */
        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        // SHA-512 of the password mod the order, raised by a multiple of the order to a multiple of 8.
        fun passwordScalar(hash: ByteArray): BigInteger {
            // The hash bytes are read as a little-endian number.
            var scalar = BigInteger(1, hash.reversedArray()).mod(ORDER)
            // ORDER is odd, so each addition changes the value mod 8; at most 7 additions are
            // needed.
            while (scalar.toInt() and 7 != 0) scalar = scalar.add(ORDER)
            return scalar
        }

        // Twisted Edwards addition (a = -1), complete for every pair of points.
        fun add(a: Point, b: Point): Point {
            // t = d·x1·x2·y1·y2, shared by both coordinate formulas.
            val t = D.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).mod(P)
            val x = a.x.multiply(b.y).add(a.y.multiply(b.x)).multiply(BigInteger.ONE.add(t).modInverse(P))
            val y = a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(t).modInverse(P))
            return Point(x.mod(P), y.mod(P))
        }

        fun negate(a: Point) = Point(P.subtract(a.x).mod(P), a.y)

        fun multiply(a: Point, scalar: BigInteger): Point {
            // Starts at the identity (0, 1) and doubles-and-adds from the top bit, so a zero
            // scalar returns the identity.
            var result = Point(BigInteger.ZERO, BigInteger.ONE)
            for (i in scalar.bitLength() - 1 downTo 0) {
                result = add(result, result)
                if (scalar.testBit(i)) result = add(result, a)
            }
            return result
        }

        // y little-endian, with the low bit of x in the top bit.
        fun encode(a: Point): ByteArray {
            // toByteArray is big-endian and may carry a leading zero byte. Reversing and
            // copyOf(32) drops or pads it, and y < P always fits in 32 bytes.
            val bytes = a.y.toByteArray().reversedArray().copyOf(32)
            if (a.x.testBit(0)) bytes[31] = (bytes[31].toInt() or 0x80).toByte()
            return bytes
        }

        fun decode(bytes: ByteArray): Point? {
            if (bytes.size != 32) return null
            val sign = bytes[31].toInt() and 0x80 != 0
            // Bit 255 holds x's sign, not part of y.
            val y = BigInteger(1, bytes.reversedArray()).clearBit(255)
            if (y >= P) return null
            val y2 = y.multiply(y)
            val u = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P)
            // Candidate root u^((P+3)/8). If its square is −u, multiplying by √−1 corrects it.
            var x = u.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).subtract(u).mod(P).signum() != 0) x = x.multiply(SQRT_MINUS_ONE).mod(P)
            if (x.multiply(x).subtract(u).mod(P).signum() != 0) return null
            // x = 0 with the sign bit set is rejected as a non-canonical encoding.
            if (x.signum() == 0 && sign) return null
            if (x.testBit(0) != sign) x = P.subtract(x)
            return Point(x, y)
        }
    }
}
