/*
 * Converts between saved forms and live values, dispatching on a fixed integer kind chosen at
 * construction. Branches rebuild value objects from saved lists or scalars, wrap and unwrap float,
 * int and half-float values, run side effects on builders, scopes and action holders, and format
 * map entries. Each branch casts its argument to the type that kind expects, so an argument of
 * another type throws a ClassCastException. Saved lists are read by fixed position, and each slot
 * goes through one of three private helpers, which treat null, and in two of them false, as
 * absent.
 */
package app.lambdas

import actions.ActionHolder
import animation.FloatValue
import animation.MarkerValue
import animation.TextBuilder
import animation.VectorValue
import app.view.InsetValue
import font.SlantSpec
import font.WeightSpec
import graphics.LongParser
import graphics.LongValue
import graphics.OffsetListValue
import graphics.SettingsSource
import kotlinx.serialization.builtins.InstantComponentSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorsKt
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import points.PointArgs
import points.PointValue
import points.SizeValue
import presets.Presets
import saving.SerializerHolder
import scale.ScaleValue
import scope.Scope
import scope.ScopeUtils
import app.view.AlignValue
import style.BorderValue
import style.CountValue
import style.DirectionValue
import style.IndentValue
import style.LevelValue
import style.PaddingValue
import style.ShapeValue
import app.view.SpacingValue
import style.StyleValue
import style.WeightValue
import units.DigestValue
import units.HalfFloatValue
import units.PairValue

/**
 * Selects the branch in invoke; every value outside 0 to 28 falls to the final pair-to-vector
 * branch.
 */
class SerializerFactory(
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Branches that run only for their side effect or type check return Unit; kinds 15 and 16 do
     * exactly the same thing.
     */
    override fun invoke(value: Any?): Any? = when (kind) {
        // A null argument fails the !! and throws NullPointerException.
        0 -> NameValue((value as String?)!!)
        1 -> {
            val parts = value as List<*>
            // Slots 0, 1, 2 and 7 go through restoreValue and must restore to non-null; slot 6
            // goes through restoreOrNull and then !!, so a saved false or null there throws rather
            // than being treated as absent.
            RecordValue(
                (restoreValue(IntPair.alignSaver, parts[0]) as AlignValue?)!!.value,
                (restoreValue(IntPair.directionSaver, parts[1]) as DirectionValue?)!!.value,
                (restoreValue(IntPair.digestSaver, parts[2]) as DigestValue?)!!.value,
                restoreOrNull(IntPair.indentSaver, parts[3]) as IndentValue?,
                restoreOrNull(ByteBlob.stripeSaver, parts[4]) as StripeValue?,
                restoreOrNull(IntPair.spacingSaver, parts[5]) as SpacingValue?,
                (restoreOrNull(ByteBlob.weightSaver, parts[6]) as WeightValue?)!!.value,
                (restoreValue(IntPair.countSaver, parts[7]) as CountValue?)!!.value,
                restoreOrNull(ByteBlob.paddingSaver, parts[8]) as PaddingValue?,
            )
        }
        2 -> {
            val parts = value as List<*>
            // Slot 5 of the list is never read and null is passed in its place; the last argument
            // is always the constant 49184. Slots 0 and 11 use restoreLong, so a saved false
            // becomes the unspecified long but null throws.
            ItemValue(
                restoreLong(parts[0])!!.value,
                (restoreValue(IntPair.digestSaver, parts[1]) as DigestValue?)!!.value,
                restoreOrNull(IntPair.weightSpecSaver, parts[2]) as WeightSpec?,
                restoreOrNull(IntPair.slantSpecSaver, parts[3]) as SlantSpec?,
                restoreOrNull(IntPair.insetSaver, parts[4]) as InsetValue?,
                null,
                parts[6] as String?,
                (restoreValue(IntPair.digestSaver, parts[7]) as DigestValue?)!!.value,
                restoreOrNull(IntPair.styleSaver, parts[8]) as StyleValue?,
                restoreOrNull(IntPair.shapeSaver, parts[9]) as ShapeValue?,
                restoreOrNull(IntPair.scaleSaver, parts[10]) as ScaleValue?,
                restoreLong(parts[11])!!.value,
                restoreOrNull(IntPair.borderSaver, parts[12]) as BorderValue?,
                restoreOrNull(IntPair.offsetListSaver, parts[13]) as OffsetListValue?,
                49184,
            )
        }
        3 -> {
            val parts = value as List<*>
            // Slot 0 is read and null-checked before slot 1 is restored, although it is passed
            // second.
            val first = (parts[0] as Boolean?)!!
            StripeValue(
                (restoreOrNull(ByteBlob.indexSaver, parts[1]) as IndexValue?)!!.value,
                first,
            )
        }
        4 -> IndexValue(value as Int)
        5 -> WeightValue(value as Int)
        6 -> {
            val parts = value as List<*>
            PaddingValue(
                (restoreOrNull(ByteBlob.levelSaver, parts[0]) as LevelValue?)!!.value,
                (parts[1] as Boolean?)!!,
            )
        }
        7 -> LevelValue(value as Int)
        8 -> {
            // Only the cast runs, so a wrong type throws and a SettingsSource yields Unit.
            value as SettingsSource
            Unit
        }
        9 -> {
            val values = value as List<Any?>
            // PointArgs receives the whole list, including the two entries already passed
            // separately; the size branch below differs only in passing 1 instead of 0.
            PointValue(
                values[0] as Int,
                values[1] as Float,
                PointArgs(0, values),
            )
        }
        10 -> {
            val values = value as List<Any?>
            SizeValue(
                values[0] as Int,
                values[1] as Float,
                PointArgs(1, values),
            )
        }
        11 -> {
            (value as ActionHolder).action?.invoke()
            Unit
        }
        12 -> {
            value as TextBuilder
            // Kinds 12 and 13 both set frame and add two groups; they differ in the group's second
            // argument: kind 12 uses 0 then 666, kind 13 uses 666 then the frame, which is 1332
            // here.
            value.frame = 1332
            value.group(0.0f, 0).argb = Presets.base
            value.group(290.0f, 666)
            Unit
        }
        13 -> {
            value as TextBuilder
            value.frame = 1332
            value.group(0.0f, 666).argb = Presets.base
            value.group(290.0f, value.frame)
            Unit
        }
        14 -> {
            value as FileDescriptorHolder
            Unit
        }
        15 -> {
            ScopeUtils.update(value as Scope, 0)
            Unit
        }
        16 -> {
            ScopeUtils.update(value as Scope, 0)
            Unit
        }
        // Kinds 17, 19, 20 and 21 pass the builder to a helper and return its result.
        17 -> InstantComponentSerializer.a(value as ClassSerialDescriptorBuilder)
        18 -> {
            // Example: key "a" with value arrayOf(1, 2) gives "a : [1, 2]"; a non-array value uses
            // its string form, so a null value gives "a : null".
            val entry = value as Map.Entry<*, *>
            "${entry.key} : ${
                when (val v = entry.value) {
                    is Array<*> -> v.contentToString()
                    else -> v
                }
            }"
        }
        19 -> SerialDescriptorsKt.b(value as ClassSerialDescriptorBuilder)
        20 -> SerialDescriptorsKt.a(value as ClassSerialDescriptorBuilder)
        21 -> JsonElementSerializer.a(value as ClassSerialDescriptorBuilder)
        22 -> JsonObject.c(value as Map.Entry<*, *>)
        23 -> {
            value as MarkerValue
            Unit
        }
        24 -> FloatValue(value as Float)
        25 -> FloatValue((value as Int).toFloat())
        // toInt truncates toward zero: 2.9f gives 2, -2.9f gives -2, and NaN gives 0.
        26 -> (value as FloatValue).value.toInt()
        27 -> FloatValue((value as HalfFloatValue).value)
        28 -> HalfFloatValue((value as FloatValue).value)
        else -> {
            // Example: packed 0x3F800000_40000000 yields VectorValue(1.0f, 2.0f).
            value as PairValue
            // The packed long holds two floats: high 32 bits first, low 32 bits second.
            VectorValue(
                java.lang.Float.intBitsToFloat(value.packed.shr(32).toInt()),
                java.lang.Float.intBitsToFloat(value.packed.toInt()),
            )
        }
    }

    // A present saved value is always handed to the saver.
    private fun restoreValue(saver: ValueSaver, saved: Any?): Any? = saved?.let { saver.restore(it) }

    // A saved `false` stands for an absent value.
    @Suppress("UNCHECKED_CAST")
    private fun restoreOrNull(saver: SerializerHolder, saved: Any?): Any? =
        if (saved == false || saved == null) null else (saver.restorer as (Any?) -> Any?)(saved)

    // A saved `false` stands for the unspecified value; otherwise it is an int to parse.
    private fun restoreLong(saved: Any?): LongValue? =
        saved?.let {
            // Null never reaches here, so restoreLong returns null and the caller's !! throws; a
            // saved value that is neither false nor an Int throws ClassCastException.
            if (it == false) LongValue(LongValue.unspecified) else LongValue(LongParser.parse(it as Int))
        }
}
