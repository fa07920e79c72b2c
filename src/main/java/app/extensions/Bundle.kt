/*
 * Wraps a Bundle in an inline value class so that writes go through one typed surface without a
 * wrapper object in most uses. Each method forwards to the matching Bundle call on the wrapped
 * instance, so writes land directly in the caller's Bundle. A Bundle keeps one value per key, so a
 * later put of any type replaces an earlier one under the same key.
 */
package app.extensions

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import java.io.Serializable

/**
 * Writes values into the wrapped [Bundle].
 */
@JvmInline
value class BundleWriter(val source: Bundle) {
    /**
     * Copies every mapping from the other bundle, overwriting keys that already exist here.
     */
    fun putAll(from: android.os.Bundle) = source.putAll(from)
    fun putBinder(key: String, value: IBinder) = source.putBinder(key, value)
    fun putBoolean(key: String, value: Boolean) = source.putBoolean(key, value)
    fun putBooleanArray(key: String, value: BooleanArray) = source.putBooleanArray(key, value)
    fun putChar(key: String, value: Char) = source.putChar(key, value)
    fun putCharArray(key: String, value: CharArray) = source.putCharArray(key, value)
    fun putCharSequence(key: String, value: CharSequence) = source.putCharSequence(key, value)
    fun putCharSequenceArray(key: String, value: Array<out CharSequence>) = source.putCharSequenceArray(key, value)
    /**
     * Bundle's list overloads take an ArrayList, so the List is converted through toArrayList
     * before storing.
     */
    fun putCharSequenceArrayList(key: String, value: List<CharSequence>) =
        source.putCharSequenceArrayList(key, value.toArrayList())

    fun putDouble(key: String, value: Double) = source.putDouble(key, value)
    fun putDoubleArray(key: String, value: DoubleArray) = source.putDoubleArray(key, value)
    fun putFloat(key: String, value: Float) = source.putFloat(key, value)
    fun putFloatArray(key: String, value: FloatArray) = source.putFloatArray(key, value)
    fun putInt(key: String, value: Int) = source.putInt(key, value)
    fun putIntArray(key: String, value: IntArray) = source.putIntArray(key, value)
    fun putIntegerArrayList(key: String, value: List<Int>) = source.putIntegerArrayList(key, value.toArrayList())
    fun putLong(key: String, value: Long) = source.putLong(key, value)
    fun putLongArray(key: String, value: LongArray) = source.putLongArray(key, value)
    fun putSize(key: String, value: Size) = source.putSize(key, value)
    fun putSizeF(key: String, value: SizeF) = source.putSizeF(key, value)
    /**
     * Parcelable values are stored as given; nothing is written out until the Bundle itself is
     * parcelled.
     */
    fun putParcelable(key: String, value: Parcelable) = source.putParcelable(key, value)
    fun putParcelableArray(key: String, value: Array<out Parcelable>) = source.putParcelableArray(key, value)
    fun putParcelableArrayList(key: String, value: List<Parcelable>) =
        source.putParcelableArrayList(key, value.toArrayList())

    fun putBundle(key: String, value: android.os.Bundle) = source.putBundle(key, value)
    fun putSparseParcelableArray(key: String, value: SparseArray<out Parcelable>) =
        source.putSparseParcelableArray(key, value)

    fun putSerializable(key: String, value: Serializable) = source.putSerializable(key, value)
    fun putString(key: String, value: String) = source.putString(key, value)
    fun putStringArray(key: String, value: Array<out String>) = source.putStringArray(key, value)
    fun putStringArrayList(key: String, value: List<String>) = source.putStringArrayList(key, value.toArrayList())
    /**
     * Removes the key entirely, so containsKey afterwards reports false.
     */
    fun removeValue(key: String) = source.remove(key)
    /**
     * Unlike removeValue, this keeps the key present with a null value, so containsKey still
     * reports true and getString returns null.
     */
    fun clearString(key: String) = source.putString(key, null)
}
