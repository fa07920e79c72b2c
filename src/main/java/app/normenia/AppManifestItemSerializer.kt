/*
 * Converts AppManifestItem to and from any kotlinx.serialization format as a two-element
 * structure: packageName, a string at index 0, and updateTime, a long at index 1. The descriptor
 * fixes those indices, and deserialize, serialize and childSerializers all rely on that same
 * order. Decoding records which indices arrived in a bitmask and rejects input that lacks either
 * element before the object is built.
 */
package app.normenia

import com.selmelia.wearload.AppManifestItem
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object AppManifestItemSerializer : GeneratedSerializer<AppManifestItem> {
    /**
     * The element order here defines indices 0 and 1 used by every method below, so reordering or
     * adding elements means updating all of them together.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.selmelia.wearload.AppManifestItem") {
        element("packageName", String.serializer().descriptor)
        element("updateTime", Long.serializer().descriptor)
    }

    override fun deserialize(decoder: Decoder): AppManifestItem {
        var packageName: String? = null
        // 0L is only a placeholder, because a missing updateTime is rejected by the mask check
        // before it could be used.
        var updateTime: Long = 0L
        val inputClass = decoder.beginStructure(descriptor)
        var loop = true
        // Bit 0 marks packageName and bit 1 marks updateTime; for example, input with only
        // packageName leaves 1, and 1 and 3 is not 3, so decoding fails.
        var readSet = 0 // bitmask of decoded elements
        // In sequential mode the format promises every element in descriptor order, so both are
        // read directly and the mask is set to 3 without checking.
        if (inputClass.decodeSequentially()) {
            packageName = inputClass.decodeStringElement(descriptor, 0)
            updateTime = inputClass.decodeLongElement(descriptor, 1)
            readSet = 3
        } else {
            while (loop) {
                // Otherwise indices may come in any order; a repeated index overwrites the earlier
                // value, and an index outside 0..1 is rejected.
                when (val index = inputClass.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loop = false
                    0 -> {
                        packageName = inputClass.decodeStringElement(descriptor, 0)
                        readSet = readSet or (1 shl 0)
                    }
                    1 -> {
                        updateTime = inputClass.decodeLongElement(descriptor, 1)
                        readSet = readSet or (1 shl 1)
                    }
                    else -> throw SerializationException("Unknown element index $index")
                }
            }
        }
        inputClass.endStructure(descriptor)
        // Both elements are required
        if ((readSet and 3) != 3) throwMissingFieldException(readSet, 3, descriptor)
        // The non-null assertion cannot fail here, since bit 0 being set proves packageName was
        // assigned a decoded String.
        return AppManifestItem(
            packageName = packageName!!,
            updateTime = updateTime
        )
    }

    override fun serialize(encoder: Encoder, value: AppManifestItem) {
        val output = encoder.beginStructure(descriptor)
        output.encodeStringElement(descriptor, 0, value.packageName)
        output.encodeLongElement(descriptor, 1, value.updateTime)
        output.endStructure(descriptor)
    }

    /**
     * Listed in the same index order as the descriptor elements: String for 0, Long for 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer()
    )
}
