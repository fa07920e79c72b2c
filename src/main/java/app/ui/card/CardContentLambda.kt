/*
 * Bundles several three-argument callbacks. Cases 0 to 2 release a holder, release a handler, or
 * forward a throwable to a cancel action. The remaining cases emit card UI: each reads the
 * composer from the second argument and change flags from the third, skips its group when the
 * composer declines to run, and otherwise emits a button, a text label, an orientation label, or a
 * row with an icon, spacer and DPI text. The captured value's type must match caseIndex, or the
 * cast fails when invoke runs.
 */
package app.ui.card

import android.content.Context
import app.callback.CancelAction
import app.function.NullaryFunction
import app.function.TernaryFunction
import app.graphics.ColorConstants
import app.graphics.ColorValue
import app.graphics.SolidBrush
import app.graphics.vector.IconBuilder
import app.graphics.vector.PathBuilder
import app.layout.Arrangement
import app.layout.ProgressKt
import app.layout.RowLayout
import app.layout.Spacing
import app.settings.ContextAction
import app.settings.WifiScreenKt
import app.state.ConfigHolder
import app.state.ItemValue
import app.state.NodeUpdater
import app.state.RecordValue
import app.state.SlotMarker
import app.ui.button.ButtonKt
import app.ui.compose.Label
import app.ui.compose.icon.AppIcons
import app.ui.image.AppBarIcon
import app.ui.compose.ChipDefaults
import app.ui.material.TextBlobHolder
import app.ui.modifier.Alignment
import app.ui.modifier.ComposeModifier
import app.ui.modifier.ModifierFactory
import app.ui.node.ComposeNode
import com.google.android.gms.internal.wearable.v0_2

// Several lambda bodies share this class; caseIndex selects the one that runs.
class CardContentLambda(
    @JvmField val caseIndex: Int,
    @JvmField val captured: Any?
) : TernaryFunction<Any?, Any?, Any?, Unit> {

    /**
     * The owner argument is not stored; this constructor always selects case 0 with the holder as
     * the captured value.
     */
    constructor(holder: SemaphoreSegmentHolder, owner: LockOwner) : this(0, holder)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (caseIndex) {
            0 -> run {
                val holder = captured as SemaphoreSegmentHolder
                // Clears the holder's owner field through the static accessor before unlocking, so
                // no owner is recorded when unlock runs with a null owner.
                SemaphoreSegmentHolder.ownerField.set(holder, null)
                holder.unlock(null)
            }
            1 -> run {
                val handler = captured as HandlerHolder
                handler.release()
            }
            2 -> run {
                val action = captured as CancelAction
                // A null first argument is passed through as a null cause.
                val throwable = p1 as Throwable?
                action.invoke(throwable)
            }

            3 -> run {
                val context = captured as Context
                val composer = p2 as RecordValue
                val changed = p3 as Int
                // Bit 0 of changed is the first flag. The second is false only when bit 4 is set
                // and bit 0 is clear; for example, changed = 16 gives 16 != 16, which is false,
                // while 17 gives true.
                if (!composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    val colors = ChipDefaults.colors(ColorValue.of(4279900698L), composer)
                    val fill = Spacing.fillModifier
                    val label = WifiScreenKt.wifiLambda9
                    // The click action is remembered in the composer slot and rebuilt only when
                    // the context changed or the slot is still empty, so recompositions otherwise
                    // reuse the same action object.
                    val contextChanged = composer.changed(context)
                    var onClick = composer.rememberedValue()
                    if (contextChanged || onClick === SlotMarker.empty) {
                        onClick = ContextAction(context, 5)
                        composer.updateRememberedValue(onClick)
                    }
                    ButtonKt.button(
                        label,
                        onClick as NullaryFunction<*>,
                        fill,
                        null,
                        WifiScreenKt.wifiLambda10,
                        colors,
                        false, null, null, null,
                        composer, 0x6186, 0x7c8
                    )
                }
            }

            4 -> run {
                val text = captured as String
                val composer = p2 as RecordValue
                val changed = p3 as Int
                if (!composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    TextBlobHolder.text(
                        text,
                        null,
                        0L,
                        Label.textSize(12),
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer, 0xc00, 0, 0x1fff6
                    )
                }
            }
            5 -> run {
                val config = captured as ConfigHolder
                val composer = p2 as RecordValue
                val changed = p3 as Int
                if (!composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Shows 0° only when the value is exactly 0; any other value, negative ones
                    // included, shows 180°.
                    TextBlobHolder.text(
                        if (config.intValue() == 0) "0°" else "180°",
                        null,
                        0L,
                        0L,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer, 0,
                        0,
                        0x1fffe
                    )
                }
            }
            else -> run {
                val item = captured as ItemValue
                val composer = p2 as RecordValue
                val changed = p3 as Int
                if (!composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    val alignment = Alignment.rowVertical
                    val policy = RowLayout.measurePolicy(Arrangement.standard, alignment, composer, 48)
                    // Folds the long compound key hash into an int: the high and low 32-bit halves
                    // are XORed together.
                    val hashCode = java.lang.Long.hashCode(composer.compoundKeyHash)
                    val locals = composer.currentLocals()
                    val root = ComposeModifier.instance
                    val materialized = ModifierFactory.materialize(composer, root)
                    val factory = ComposeNode.create
                    // The node is created while inserting and reused otherwise. Its policy,
                    // locals, key hash and modifier are all set before its children are emitted,
                    // and endNode closes it after the icon, spacer and text.
                    composer.startNode()
                    if (composer.inserting) composer.createNode(factory) else composer.useNode()
                    NodeUpdater.set(composer, policy, ComposeNode.setPolicy)
                    NodeUpdater.set(composer, locals, ComposeNode.setLocals)
                    NodeUpdater.setKey(composer, hashCode, ComposeNode.setKeyHash)
                    NodeUpdater.reconcile(composer, ComposeNode.updateKey)
                    NodeUpdater.set(composer, materialized, ComposeNode.setModifier)
                    // The vector is built on first use and cached in AppIcons.openInFull, so later
                    // compositions skip rebuilding the path.
                    var icon = AppIcons.openInFull
                    if (icon == null) {
                        val builder =
                            IconBuilder("Rounded.OpenInFull", false)
                        val brush = SolidBrush(ColorConstants.defaultColor)
                        val path =
                            PathBuilder()
                        path.moveTo(21.0f, 8.59f)
                        path.verticalTo(4.0f)
                        path.relCurveTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.relHorizontal(-4.59f)
                        path.relCurveTo(-0.89f, 0.0f, -1.34f, 1.08f, -0.71f, 1.71f)
                        path.relLineTo(1.59f, 1.59f)
                        path.relLineTo(-10.0f, 10.0f)
                        path.relLineTo(-1.59f, -1.59f)
                        path.curveTo(4.08f, 14.08f, 3.0f, 14.52f, 3.0f, 15.41f)
                        path.verticalTo(20.0f)
                        path.relCurveTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.relHorizontal(4.59f)
                        path.relCurveTo(0.89f, 0.0f, 1.34f, -1.08f, 0.71f, -1.71f)
                        path.relLineTo(-1.59f, -1.59f)
                        path.relLineTo(10.0f, -10.0f)
                        path.relLineTo(1.59f, 1.59f)
                        path.curveTo(19.92f, 9.92f, 21.0f, 9.48f, 21.0f, 8.59f)
                        path.close()
                        IconBuilder.addPath(builder, path.nodes, brush)
                        icon = builder.build()
                        AppIcons.openInFull = icon
                    }
                    AppBarIcon.icon(
                        icon, null, Spacing.size(root, 16), ColorValue.of(4278248959L),
                        composer, 3504, 0
                    )
                    ProgressKt.spacer(composer, Spacing.width(root, 6))
                    // The float value is truncated toward zero before formatting, so 2.75 becomes
                    // 2.
                    TextBlobHolder.text(
                        v0_2.h(item.floatValue().toInt(), "DPI: "), null,
                        0L, Label.textSize(13), null, 0L, null, 0L, 0, false, 0, 0,
                        null, null, composer, 0xc00, 0, 0x1fff6
                    )
                    composer.endNode(true)
                }
            }
        }
    }
}
