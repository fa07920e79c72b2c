/*
 * Builds and reads ADB wire messages. generateMessage packs the six header fields in order and
 * appends the payload. Message.parse reads a header back from a stream and then exactly the
 * announced number of payload bytes. The protocol version only changes the checksum field that
 * generateMessage writes.
 */
package com.selmelia.wearload.adb

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ADB messages: a 24-byte little-endian header (command, arg0, arg1, payload length, payload
 * checksum, command xor 0xFFFFFFFF) followed by the payload.
 */
object AdbProtocol {
    /**
     * The trailing NUL is part of the bytes and counts toward the payload length.
     */
    val SYSTEM_IDENTITY_STRING_HOST = "host::\u0000".toByteArray(Charsets.UTF_8)

    // Versions before 0x01000001 carry the byte sum of the payload; later ones leave it 0.
    private fun checksum(data: ByteArray?, protocolVersion: Int): Int =
        if (data == null || protocolVersion >= 0x01000001) 0 else data.sumOf { it.toInt() and 0xFF }

    fun generateMessage(command: Int, arg0: Int, arg1: Int, data: ByteArray?, protocolVersion: Int): ByteArray {
        val buffer = ByteBuffer.allocate(24 + (data?.size ?: 0)).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(command).putInt(arg0).putInt(arg1)
        // The last field is the bitwise complement of the command, e.g. 0x4E584E43 becomes
        // 0xB1A7B1BC.
        buffer.putInt(data?.size ?: 0).putInt(checksum(data, protocolVersion)).putInt(command.inv())
        data?.let { buffer.put(it) }
        return buffer.array()
    }

    class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray?) {
        override fun toString(): String {
            // Writing the command little-endian recovers its four ASCII letters in the order they
            // were packed.
            val name = String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array(), Charsets.US_ASCII)
            return "$name(0x${Integer.toHexString(arg0)}, 0x${Integer.toHexString(arg1)}, ${payload?.size ?: 0} bytes)"
        }

        companion object {
            fun parse(input: InputStream, protocolVersion: Int, maxData: Int): Message {
                val data = DataInputStream(input)
                val header = ByteArray(24)
                data.readFully(header)
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val command = buffer.int
                val arg0 = buffer.int
                val arg1 = buffer.int
                val length = buffer.int
                // Bad lengths are refused before any array is allocated. readFully throws
                // EOFException if the stream ends before the header or payload is complete.
                if (length < 0 || length > maxData) throw IOException("Payload too large: $length")
                // A zero length comes back as null, mirroring generateMessage, which treats null
                // data as length 0.
                val payload = if (length == 0) null else ByteArray(length).also { data.readFully(it) }
                return Message(command, arg0, arg1, payload)
            }
        }
    }
}
