/*
 * Converts CompanionInfo to and from a two-field structure with kotlinx.serialization: versionName
 * is a string at index 0 and versionCode is an int at index 1. The descriptor and childSerializers
 * must list the same fields in the same order, because deserialize reads elements by those
 * indices. Encoding is handed to CompanionInfo's own write method. Decoding records each field it
 * sees in a bit mask and passes that mask to the CompanionInfo constructor along with the values.
 */
package app.normenia

import com.selmelia.wearload.CompanionInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object CompanionInfoSerializer : GeneratedSerializer<CompanionInfo> {

    /**
     * Both elements are marked as not optional, and the order they are added in fixes the indices
     * 0 and 1 that deserialize matches on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.selmelia.wearload.CompanionInfo", this, 2).apply {
        addElement("versionName", false)
        addElement("versionCode", false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, IntSerializer)
    }

    override fun deserialize(decoder: Decoder): CompanionInfo {
        val descriptor = this@CompanionInfoSerializer.descriptor
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
        var versionName: String? = null
        var versionCode = 0
        var bitMask = 0
        // Formats that promise every element in descriptor order take this path, which reads both
        // fields directly and sets the mask to 3 (bits 1 and 2) without looping.
        if (compositeDecoder.decodeSequentially()) {
            versionName = compositeDecoder.decodeStringElement(descriptor, 0)
            versionCode = compositeDecoder.decodeIntElement(descriptor, 1)
            bitMask = 3
        } else {
            var loopFlag = true
            while (loopFlag) {
                // Otherwise fields may arrive in any order or be absent, and each one read sets
                // its own bit; reading only versionCode leaves the mask at 2 and versionName null.
                val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
                when (elementIndex) {
                    CompositeDecoder.DECODE_DONE -> loopFlag = false
                    0 -> {
                        versionName = compositeDecoder.decodeStringElement(descriptor, 0)
                        bitMask = bitMask or 1
                    }
                    1 -> {
                        versionCode = compositeDecoder.decodeIntElement(descriptor, 1)
                        bitMask = bitMask or 2
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Missing fields are reported by the synthetic constructor through the bit mask
        return CompanionInfo(bitMask, versionName, versionCode, null)
    }

    /**
     * Field writes go through CompanionInfo's write method, placed between beginStructure and
     * endStructure so they land inside one structure.
     */
    override fun serialize(encoder: Encoder, value: CompanionInfo) {
        val descriptor = this@CompanionInfoSerializer.descriptor
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
        CompanionInfo.`write$Self$wear_release`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }
}
