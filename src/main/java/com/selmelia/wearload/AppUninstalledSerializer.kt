/*
 * Converts ServerEvent.AppUninstalled to and from kotlinx.serialization formats as a three-element
 * structure of packageName, success and eventName. The descriptor fixes each element's name, index
 * and optionality, and childSerializers gives the element serializers in that same index order.
 * deserialize records which elements arrived in a bit mask and passes it to the AppUninstalled
 * constructor together with the values. serialize hands field output to write$Self$wear_release
 * between beginStructure and endStructure.
 */
package com.selmelia.wearload

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object AppUninstalledSerializer : GeneratedSerializer<ServerEvent.AppUninstalled> {
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    "com.selmelia.wearload.ServerEvent.AppUninstalled", this, 3
  ).apply {
    addElement("packageName", false)
    addElement("success", false)
    // eventName is the only element flagged optional, so input may omit it, while packageName and
    // success are required by the descriptor.
    addElement("eventName", true)
  }

  /**
   * The array order must match descriptor indices 0 to 2, or an element would be paired with the
   * wrong serializer.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    String.serializer(),
    Boolean.serializer(),
    String.serializer()
  )

  override fun deserialize(decoder: Decoder): ServerEvent.AppUninstalled {
    val decoder = decoder.beginStructure(descriptor)
    var packageName: String? = null
    var success = false
    var eventName: String? = null
    // Bit mask of the elements that were present in the input
    var seen = 0
    if (decoder.decodeSequentially()) { // sequential decoding protocol
      packageName = decoder.decodeStringElement(descriptor, 0)
      success = decoder.decodeBooleanElement(descriptor, 1)
      eventName = decoder.decodeStringElement(descriptor, 2)
      // 7 sets bits 1, 2 and 4, marking all three elements present, because sequential mode reads
      // every element in index order.
      seen = 7
    } else {
      while (true) {
        // Elements arrive in whatever order the input gives; for example, input with only
        // packageName and success leaves seen = 1 | 2 = 3, with the eventName bit clear.
        when (val index = decoder.decodeElementIndex(descriptor)) {
          0 -> {
            packageName = decoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            success = decoder.decodeBooleanElement(descriptor, 1)
            seen = seen or 2
          }
          2 -> {
            eventName = decoder.decodeStringElement(descriptor, 2)
            seen = seen or 4
          }
          CompositeDecoder.DECODE_DONE -> break
          else -> throw UnknownFieldException(index)
        }
      }
    }
    decoder.endStructure(descriptor)
    return ServerEvent.AppUninstalled(seen, packageName, success, eventName, null)
  }

  override fun serialize(encoder: Encoder, `value`: ServerEvent.AppUninstalled) {
    val structureEncoder = encoder.beginStructure(descriptor)
    ServerEvent.AppUninstalled.`write$Self$wear_release`(value, structureEncoder, descriptor)
    structureEncoder.endStructure(descriptor)
  }
}
