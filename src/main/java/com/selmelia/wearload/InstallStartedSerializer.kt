/*
 * Maps ServerEvent.InstallStarted to and from a two-element structure of a required fileName and
 * an optional eventName. The descriptor, the child serializer array and both decode paths all use
 * index 0 for fileName and 1 for eventName, so any reordering has to change all of them together.
 * The decoded elements are recorded in a two-bit mask that is passed to the constructor. serialize
 * wraps write$Self$wear_release in beginStructure and endStructure.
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
public object InstallStartedSerializer : GeneratedSerializer<ServerEvent.InstallStarted> {
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    "com.selmelia.wearload.ServerEvent.InstallStarted", this, 2
  ).apply {
    addElement("fileName", false)
    addElement("eventName", true)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    String.serializer(),
    String.serializer()
  )

  override fun deserialize(decoder: Decoder): ServerEvent.InstallStarted {
    val decoder = decoder.beginStructure(descriptor)
    var fileName: String? = null
    var eventName: String? = null
    // Bit mask of the elements that were present in the input
    var seen = 0
    if (decoder.decodeSequentially()) { // sequential decoding protocol
      fileName = decoder.decodeStringElement(descriptor, 0)
      eventName = decoder.decodeStringElement(descriptor, 1)
      // 3 sets bits 1 and 2, because sequential mode reads both elements.
      seen = 3
    } else {
      while (true) {
        // fileName sets bit 1 and eventName sets bit 2; input containing only fileName ends with
        // seen = 1.
        when (val index = decoder.decodeElementIndex(descriptor)) {
          0 -> {
            fileName = decoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            eventName = decoder.decodeStringElement(descriptor, 1)
            seen = seen or 2
          }
          CompositeDecoder.DECODE_DONE -> break
          else -> throw UnknownFieldException(index)
        }
      }
    }
    decoder.endStructure(descriptor)
    return ServerEvent.InstallStarted(seen, fileName, eventName, null)
  }

  override fun serialize(encoder: Encoder, `value`: ServerEvent.InstallStarted) {
    val structureEncoder = encoder.beginStructure(descriptor)
    ServerEvent.InstallStarted.`write$Self$wear_release`(value, structureEncoder, descriptor)
    structureEncoder.endStructure(descriptor)
  }
}
