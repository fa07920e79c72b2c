/*
 * Converts WatchStatusResponse to and from any kotlinx.serialization format as five required
 * elements: app, status and device strings plus freeSpace and totalSpace longs. The descriptor
 * fixes the element names and indexes, and childSerializers lists the element serializers in that
 * order. deserialize fills locals plus a read mask, then calls the mask-taking constructor.
 * serialize leaves the element writing to write$Self inside one begin/end structure pair.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package app.normenia

import com.selmelia.wearload.WatchStatusResponse
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

object WatchStatusResponseSerializer : GeneratedSerializer<WatchStatusResponse> {
  /**
   * Indexes follow addElement order, from app at 0 through totalSpace at 4; false marks all five
   * required.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.selmelia.wearload.WatchStatusResponse", WatchStatusResponseSerializer, 5).apply {
      this.addElement("app", false)
      this.addElement("status", false)
      this.addElement("device", false)
      this.addElement("freeSpace", false)
      this.addElement("totalSpace", false)
  }

  /**
   * Must match descriptor index order; no element is nullable.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer,StringSerializer,StringSerializer,LongSerializer,LongSerializer)

  override fun deserialize(decoder: Decoder): WatchStatusResponse {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeDecoder = decoder.beginStructure(descriptor)
    // These zero and empty values are only placeholders; whether an element was present is shown
    // by its mask bit, not by these values.
    var app: String = ""
    var status: String = ""
    var device: String = ""
    var freeSpace: Long = 0L
    var totalSpace: Long = 0L
    // bit mask of the elements that were read
    var seen: Int
    // True when the format supplies all five elements in index order.
    if (beginStructure.decodeSequentially()) {
      app = beginStructure.decodeStringElement(descriptor, 0)
      status = beginStructure.decodeStringElement(descriptor, 1)
      device = beginStructure.decodeStringElement(descriptor, 2)
      freeSpace = beginStructure.decodeLongElement(descriptor, 3)
      totalSpace = beginStructure.decodeLongElement(descriptor, 4)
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
            app = beginStructure.decodeStringElement(descriptor, 0)
            mask = mask or 1 // 0x1
          }
          1 -> {
            status = beginStructure.decodeStringElement(descriptor, 1)
            mask = mask or 2
          }
          2 -> {
            device = beginStructure.decodeStringElement(descriptor, 2)
            mask = mask or 4
          }
          3 -> {
            freeSpace = beginStructure.decodeLongElement(descriptor, 3)
            mask = mask or 8
          }
          4 -> {
            totalSpace = beginStructure.decodeLongElement(descriptor, 4)
            mask = mask or 16 // 0x10
          }
          else -> {
            // Any other index, including UNKNOWN_NAME, ends decoding with this exception.
            throw UnknownFieldException(decodeElementIndex)
          }
        }
      }
      // Example: input with only app, status and freeSpace gives 1 or 2 or 8 = 11. A repeated
      // element overwrites its local and leaves the mask unchanged.
      seen = mask
    }
    beginStructure.endStructure(descriptor)
    // The read mask goes first, then the five values; the marker is null.
    return WatchStatusResponse(seen, app, status, device, freeSpace, totalSpace, null as SerializationConstructorMarker?)
  }

  override fun serialize(encoder: Encoder, value: WatchStatusResponse) {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeEncoder = encoder.beginStructure(descriptor)
    WatchStatusResponse.`write$Self`(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }
}
