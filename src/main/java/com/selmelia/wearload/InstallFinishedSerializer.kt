/*
 * Reads and writes ServerEvent.InstallFinished as a three-element structure of success, message
 * and eventName, where only eventName may be absent from the input. deserialize fills locals
 * either in one fixed-order pass or by looping over the indices the decoder reports. It tracks the
 * elements present in a bit mask and hands that mask to the InstallFinished constructor. serialize
 * opens a structure, lets write$Self$wear_release emit the fields and then closes it.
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
public object InstallFinishedSerializer : GeneratedSerializer<ServerEvent.InstallFinished> {
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    "com.selmelia.wearload.ServerEvent.InstallFinished", this, 3
  ).apply {
    addElement("success", false)
    addElement("message", false)
    addElement("eventName", true)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    Boolean.serializer(),
    String.serializer(),
    String.serializer()
  )

  override fun deserialize(decoder: Decoder): ServerEvent.InstallFinished {
    val decoder = decoder.beginStructure(descriptor)
    // This stays false if index 0 never arrives, and bit 1 of seen stays clear in that case.
    var success = false
    var message: String? = null
    var eventName: String? = null
    // Bit mask of the elements that were present in the input
    var seen = 0
    if (decoder.decodeSequentially()) { // sequential decoding protocol
      success = decoder.decodeBooleanElement(descriptor, 0)
      message = decoder.decodeStringElement(descriptor, 1)
      eventName = decoder.decodeStringElement(descriptor, 2)
      seen = 7
    } else {
      while (true) {
        // Any index other than 0 to 2 or DECODE_DONE throws UnknownFieldException. For example,
        // input with message and then success moves seen from 2 to 3, and bit 4 for eventName
        // stays clear.
        when (val index = decoder.decodeElementIndex(descriptor)) {
          0 -> {
            success = decoder.decodeBooleanElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            message = decoder.decodeStringElement(descriptor, 1)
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
    // endStructure is called only after every element has been read, and before the value is
    // built.
    decoder.endStructure(descriptor)
    return ServerEvent.InstallFinished(seen, success, message, eventName, null)
  }

  override fun serialize(encoder: Encoder, `value`: ServerEvent.InstallFinished) {
    val structureEncoder = encoder.beginStructure(descriptor)
    ServerEvent.InstallFinished.`write$Self$wear_release`(value, structureEncoder, descriptor)
    structureEncoder.endStructure(descriptor)
  }
}
