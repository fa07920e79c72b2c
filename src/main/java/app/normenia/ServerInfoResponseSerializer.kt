/*
 * Converts ServerInfoResponse to and from any kotlinx.serialization format as five elements: ip
 * and port are required, while wifiEnabled, ssid and allIps are marked optional. The descriptor
 * fixes the element names and indexes, and childSerializers lists the element serializers in that
 * order. deserialize fills locals plus a read mask, then calls the mask-taking constructor.
 * serialize leaves the element writing to ServerInfoResponse's write$Self inside one begin/end
 * structure pair.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package app.normenia

import com.selmelia.wearload.ServerInfoResponse
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

object ServerInfoResponseSerializer : GeneratedSerializer<ServerInfoResponse> {
  /**
   * true on the last three elements lets an input omit them; indexes run from ip at 0 through
   * allIps at 4 in addElement order.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.selmelia.wearload.ServerInfoResponse", ServerInfoResponseSerializer, 5).apply {
      this.addElement("ip", false)
      this.addElement("port", false)
      this.addElement("wifiEnabled", true)
      this.addElement("ssid", true)
      this.addElement("allIps", true)
  }

  /**
   * The allIps serializer is taken from entry 4 of ServerInfoResponse's own $childSerializers
   * table, the same entry deserialize uses, so the listed serializer and the one that decodes the
   * list stay alike.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer,IntSerializer,BooleanSerializer,StringSerializer.nullable,ServerInfoResponse.`$childSerializers`[4].value)

  override fun deserialize(decoder: Decoder): ServerInfoResponse {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeDecoder = decoder.beginStructure(descriptor)
    var ip: String = ""
    var port: Int = 0
    var wifiEnabled: Boolean = false
    var ssid: String? = null
    var allIps: List<String>? = null
    // bit mask of the elements that were read
    var seen: Int
    // True when the format supplies all five elements in index order.
    if (beginStructure.decodeSequentially()) {
      ip = beginStructure.decodeStringElement(descriptor, 0)
      port = beginStructure.decodeIntElement(descriptor, 1)
      wifiEnabled = beginStructure.decodeBooleanElement(descriptor, 2)
      ssid = beginStructure.decodeNullableSerializableElement(descriptor, 3, StringSerializer, ssid)
      // The table entry is cast to a list-of-strings strategy, and the current allIps is passed as
      // the previous value.
      allIps = beginStructure.decodeSerializableElement(descriptor, 4, ServerInfoResponse.`$childSerializers`[4].value as DeserializationStrategy<List<String>>, allIps)
      // All five bits: 1+2+4+8+16.
      seen = 31
    } else {
      var reading = true
      var mask: Int = 0
      while (reading) {
        // Returns the next element index in input order, or DECODE_DONE when none remain.
        val decodeElementIndex: Int = beginStructure.decodeElementIndex(descriptor)
        when (decodeElementIndex) {
          CompositeDecoder.DECODE_DONE -> {
            reading = false
          }
          0 -> {
            ip = beginStructure.decodeStringElement(descriptor, 0)
            mask = mask or 1
          }
          1 -> {
            port = beginStructure.decodeIntElement(descriptor, 1)
            mask = mask or 2
          }
          2 -> {
            wifiEnabled = beginStructure.decodeBooleanElement(descriptor, 2)
            mask = mask or 4
          }
          3 -> {
            ssid = beginStructure.decodeNullableSerializableElement(descriptor, 3, StringSerializer, ssid)
            mask = mask or 8
          }
          4 -> {
            allIps = beginStructure.decodeSerializableElement(descriptor, 4, ServerInfoResponse.`$childSerializers`[4].value as DeserializationStrategy<List<String>>, allIps)
            mask = mask or 16
          }
          else -> {
            // Any other index, including UNKNOWN_NAME, ends decoding with this exception.
            throw UnknownFieldException(decodeElementIndex)
          }
        }
      }
      // Example: input with only ip, port and ssid gives 1 or 2 or 8 = 11, leaving bits 4 and 16
      // clear and wifiEnabled and allIps at their local defaults.
      seen = mask
    }
    beginStructure.endStructure(descriptor)
    // The read mask goes first, then the five values; the marker is null.
    return ServerInfoResponse(seen, ip, port, wifiEnabled, ssid, allIps, null as SerializationConstructorMarker?)
  }

  override fun serialize(encoder: Encoder, value: ServerInfoResponse) {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeEncoder = encoder.beginStructure(descriptor)
    ServerInfoResponse.`write$Self`(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }
}
