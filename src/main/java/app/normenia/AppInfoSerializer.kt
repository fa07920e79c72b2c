/*
 * Converts AppInfo to and from any kotlinx.serialization format as six required elements: three
 * strings, a nullable icon byte array and two longs. The descriptor fixes the element names and
 * indexes, and childSerializers lists the element serializers in that same index order.
 * deserialize fills locals and a read mask, then calls AppInfo's mask-taking constructor.
 * serialize leaves the element writing to AppInfo's write$Self inside one begin/end structure
 * pair.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package app.normenia

import com.selmelia.wearload.AppInfo
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ByteArraySerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

object AppInfoSerializer : GeneratedSerializer<AppInfo> {
  /**
   * addElement order sets the indexes, from packageName at 0 through installTime at 5, and every
   * decode branch and mask bit below depends on that order; false marks each element required.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.selmelia.wearload.AppInfo", AppInfoSerializer, 6).apply {
      this.addElement("packageName", false)
      this.addElement("label", false)
      this.addElement("versionName", false)
      this.addElement("icon", false)
      this.addElement("size", false)
      this.addElement("installTime", false)
  }

  /**
   * Must keep descriptor index order; only icon may be null.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer,StringSerializer,StringSerializer,ByteArraySerializer.nullable,LongSerializer,LongSerializer)

  override fun deserialize(decoder: Decoder): AppInfo {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeDecoder = decoder.beginStructure(descriptor)
    var packageName: String = ""
    var label: String = ""
    var versionName: String = ""
    var icon: ByteArray? = null
    var size: Long = 0L
    var installTime: Long = 0L
    // bit mask of the elements that were read
    var seen: Int
    // True when the format promises all elements in index order, so no index lookup is needed.
    if (beginStructure.decodeSequentially()) {
      packageName = beginStructure.decodeStringElement(descriptor, 0)
      label = beginStructure.decodeStringElement(descriptor, 1)
      versionName = beginStructure.decodeStringElement(descriptor, 2)
      icon = beginStructure.decodeNullableSerializableElement(descriptor, 3, ByteArraySerializer, icon)
      size = beginStructure.decodeLongElement(descriptor, 4)
      installTime = beginStructure.decodeLongElement(descriptor, 5)
      // All six bits: 1+2+4+8+16+32.
      seen = 63
    } else {
      var reading = true
      var mask: Int = 0
      while (reading) {
        val decodeElementIndex: Int = beginStructure.decodeElementIndex(descriptor)
        when (decodeElementIndex) {
          CompositeDecoder.DECODE_DONE -> {
            reading = false
          }
          0 -> {
            packageName = beginStructure.decodeStringElement(descriptor, 0)
            mask = mask or 1
          }
          1 -> {
            label = beginStructure.decodeStringElement(descriptor, 1)
            mask = mask or 2
          }
          2 -> {
            versionName = beginStructure.decodeStringElement(descriptor, 2)
            mask = mask or 4
          }
          3 -> {
            // Passes the icon read so far as the previous value. Any repeated element overwrites
            // its local, and OR-ing the same bit again changes nothing.
            icon = beginStructure.decodeNullableSerializableElement(descriptor, 3, ByteArraySerializer, icon)
            mask = mask or 8
          }
          4 -> {
            size = beginStructure.decodeLongElement(descriptor, 4)
            mask = mask or 16
          }
          5 -> {
            installTime = beginStructure.decodeLongElement(descriptor, 5)
            mask = mask or 32
          }
          else -> {
            // Any other index, such as UNKNOWN_NAME for an unmatched name, stops decoding with
            // this exception.
            throw UnknownFieldException(decodeElementIndex)
          }
        }
      }
      // Example: input holding only packageName and size gives 1 or 16 = 17.
      seen = mask
    }
    beginStructure.endStructure(descriptor)
    // Passes the read mask first, then the six values; the marker is null.
    return AppInfo(seen, packageName, label, versionName, icon, size, installTime, null as SerializationConstructorMarker?)
  }

  override fun serialize(encoder: Encoder, value: AppInfo) {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeEncoder = encoder.beginStructure(descriptor)
    AppInfo.`write$Self`(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }
}
