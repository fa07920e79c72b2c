/*
 * Supplies composable bodies for settings screens as one Function3 whose constructor index picks
 * the body. invoke casts its scope, Composer and changed-bits arguments, then either emits content
 * or has the composer skip the group. Most bodies emit one text, section header, spacer or icon,
 * while slot 1 opens its own column layout node and emits an icon, a header and a spacer inside
 * it. Icons are vector paths built on first use and kept in shared holder fields, so later
 * compositions reuse the built vector. Slots 13 to 18 go through private helpers, and any index
 * outside 0 to 18 draws the screen-rotation icon.
 */
package app.settings

import android.content.res.Resources
import androidx.wear.compose.material.MaterialTheme
import cache.IconCache
import com.selmelia.wearload.R
import components.SectionHeader
import font.FontWeights
import graphics.ColorConstants
import graphics.ColorFactory
import graphics.SolidColor
import iconset.SettingsIcons
import icons.SharedIcons
import iconview.IconViews
import layout.CardScope
import layout.ColumnArrangements
import layout.ColumnLayout
import layout.ContentScope
import layout.LabelScope
import layout.Sizing
import layout.SpacerComposables
import lazy.LazyItemScope
import app.ui.compose.TextKt
import node.ComposeUiNode
import platform.PlatformLocals
import resources.StringResources
import runtime.Composer
import runtime.Updater
import text.TextStyle
import ui.Alignments
import ui.ComposedModifiers
import ui.Modifiers
import units.TextSizes
import vector.ClosePath
import vector.ImageVectorBuilder
import vector.MoveTo
import vector.PathBuilder
import vector.ReflectiveCurveTo
import vector.RelativeHorizontalTo
import vector.RelativeVerticalTo

// Content slots of the settings screens; the index selects which slot is drawn.
// Each slot only draws when the composer reports that it has to run, else it skips its group.
class SettingsContent(private val index: Int) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Slot 13 draws the auto-mirrored back arrow with the label "Back" and a fixed ARGB tint. p1
     * must be a ContentScope, p2 a Composer and p3 an Int, or the casts throw ClassCastException.
     * It returns Unit whether it draws or skips.
     */
    private fun drawBackButton(p1: Any?, p2: Any?, p3: Any?): Any {
        val buttonScope = p1 as ContentScope
        val composer = p2 as Composer
        val changed = p3 as Int
        // (changed and 0x11) keeps bits 0 and 4, so the second argument is false only when bit 4
        // is set and bit 0 is clear. For example, changed = 16 gives 16 (false), changed = 17
        // gives 17 (true) and changed = 0 gives 0 (true). Bit 0 alone is the first argument. The
        // same test guards every slot in this class.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // The shared holder is read first, and the vector is built only while that field is
            // null. The built result is stored back at the end of the block, so the path code
            // below runs only on a call that finds the field empty.
            var arrowBack = SharedIcons.arrowBack
            if (arrowBack == null) {
                // The second constructor argument is true here and for the open-in-new icon of
                // slot 10. Every other icon in this class passes false.
                val builder = ImageVectorBuilder("AutoMirrored.Rounded.ArrowBack", true)
                val fill = SolidColor(ColorConstants.black)
                val path = PathBuilder()
                // moveTo and the plain lineTo, horizontalLineTo and curveTo calls take absolute
                // positions, while the Relative calls take offsets from the current point. Trace:
                // the path starts at (19, 11) and runs horizontally to x 7.83. The relative step
                // of +4.88/-4.88 then reaches (12.71, 6.12), the upper stroke of the arrow head.
                path.moveTo(19.0F, 11.0F)
                path.horizontalLineTo(7.83F)
                path.lineToRelative(4.88F, -4.88F)
                path.curveToRelative(0.39F, -0.39F, 0.39F, -1.03F, 0.0F, -1.42F)
                path.curveToRelative(-0.39F, -0.39F, -1.02F, -0.39F, -1.41F, 0.0F)
                path.lineToRelative(-6.59F, 6.59F)
                path.curveToRelative(-0.39F, 0.39F, -0.39F, 1.02F, 0.0F, 1.41F)
                path.lineToRelative(6.59F, 6.59F)
                path.curveToRelative(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F)
                path.curveToRelative(0.39F, -0.39F, 0.39F, -1.02F, 0.0F, -1.41F)
                path.lineTo(7.83F, 13.0F)
                path.horizontalLineTo(19.0F)
                path.curveToRelative(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F)
                // A reflective curve reuses the mirror of the previous curve's second control
                // point, so only one control point and the end are given. The curve above reached
                // (20, 12) from (19, 13), and this one ends at (19, 11), where the path began.
                path.reflectiveCurveToRelative(-0.45F, -1.0F, -1.0F, -1.0F)
                path.close()
                // addPath takes the builder, the node list and the fill. Every path in this class
                // is filled with a SolidColor made from ColorConstants.black.
                ImageVectorBuilder.addPath(builder, path.nodes, fill)
                arrowBack = builder.build()
                // The cached vector goes into SharedIcons, which also holds the rotation icon
                // built in invoke's else branch. Each icon in this class is cached in one of four
                // holders: SharedIcons, IconViews, IconCache or SettingsIcons. A new icon needs
                // its own field in one of them.
                SharedIcons.arrowBack = arrowBack
            }
            // The tint literal passed through ColorFactory.fromArgb here is the same value used in
            // slot 1, slot 11 and the default branch. Slots 14 to 17 pass 0L in this position
            // instead.
            IconViews.icon(arrowBack, "Back", null, ColorFactory.fromArgb(0xFF00E5FFL), composer, 3120, 4)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slot 14 shows the vector returned by SettingsIcons.testIcon(), labelled "Test". It builds no
     * path here and relies on testIcon() for the vector.
     */
    private fun drawTestButton(p1: Any?, p2: Any?, p3: Any?): Any {
        val buttonScope = p1 as ContentScope
        val composer = p2 as Composer
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            IconViews.icon(SettingsIcons.testIcon(), "Test", null, 0L, composer, 48, 12)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slot 15 draws the rounded refresh icon labelled "Reset", cached in IconViews.refresh. It
     * follows the same null-check, build and store sequence as the back arrow.
     */
    private fun drawResetButton(p1: Any?, p2: Any?, p3: Any?): Any {
        val buttonScope = p1 as ContentScope
        val composer = p2 as Composer
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            var refresh = IconViews.refresh
            if (refresh == null) {
                val builder = ImageVectorBuilder("Rounded.Refresh", false)
                val fill = SolidColor(ColorConstants.black)
                val path = PathBuilder()
                path.moveTo(17.65F, 6.35F)
                path.curveToRelative(-1.63F, -1.63F, -3.94F, -2.57F, -6.48F, -2.31F)
                path.curveToRelative(-3.67F, 0.37F, -6.69F, 3.35F, -7.1F, 7.02F)
                path.curveTo(3.52F, 15.91F, 7.27F, 20.0F, 12.0F, 20.0F)
                path.curveToRelative(3.19F, 0.0F, 5.93F, -1.87F, 7.21F, -4.56F)
                path.curveToRelative(0.32F, -0.67F, -0.16F, -1.44F, -0.9F, -1.44F)
                path.curveToRelative(-0.37F, 0.0F, -0.72F, 0.2F, -0.88F, 0.53F)
                path.curveToRelative(-1.13F, 2.43F, -3.84F, 3.97F, -6.8F, 3.31F)
                path.curveToRelative(-2.22F, -0.49F, -4.01F, -2.3F, -4.48F, -4.52F)
                path.curveTo(5.31F, 9.44F, 8.26F, 6.0F, 12.0F, 6.0F)
                path.curveToRelative(1.66F, 0.0F, 3.14F, 0.69F, 4.22F, 1.78F)
                path.lineToRelative(-1.51F, 1.51F)
                path.curveToRelative(-0.63F, 0.63F, -0.19F, 1.71F, 0.7F, 1.71F)
                path.horizontalLineTo(19.0F)
                path.curveToRelative(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F)
                path.verticalLineTo(6.41F)
                path.curveToRelative(0.0F, -0.89F, -1.08F, -1.34F, -1.71F, -0.71F)
                path.lineToRelative(-0.64F, 0.65F)
                path.close()
                ImageVectorBuilder.addPath(builder, path.nodes, fill)
                refresh = builder.build()
                IconViews.refresh = refresh
            }
            IconViews.icon(refresh, "Reset", null, 0L, composer, 48, 12)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slot 16 draws the rounded close cross labelled "Cancel", cached in IconCache.close. The path
     * runs around all four arms as one closed outline, passing the inner corners at (12, 10.59),
     * (10.59, 12), (12, 13.41) and (13.41, 12).
     */
    private fun drawCancelButton(p1: Any?, p2: Any?, p3: Any?): Any {
        val buttonScope = p1 as ContentScope
        val composer = p2 as Composer
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            var close = IconCache.close
            if (close == null) {
                val builder = ImageVectorBuilder("Rounded.Close", false)
                val fill = SolidColor(ColorConstants.black)
                val path = PathBuilder()
                path.moveTo(18.3F, 5.71F)
                path.curveToRelative(-0.39F, -0.39F, -1.02F, -0.39F, -1.41F, 0.0F)
                path.lineTo(12.0F, 10.59F)
                path.lineTo(7.11F, 5.7F)
                path.curveToRelative(-0.39F, -0.39F, -1.02F, -0.39F, -1.41F, 0.0F)
                path.curveToRelative(-0.39F, 0.39F, -0.39F, 1.02F, 0.0F, 1.41F)
                path.lineTo(10.59F, 12.0F)
                path.lineTo(5.7F, 16.89F)
                path.curveToRelative(-0.39F, 0.39F, -0.39F, 1.02F, 0.0F, 1.41F)
                path.curveToRelative(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F)
                path.lineTo(12.0F, 13.41F)
                path.lineToRelative(4.89F, 4.89F)
                path.curveToRelative(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F)
                path.curveToRelative(0.39F, -0.39F, 0.39F, -1.02F, 0.0F, -1.41F)
                path.lineTo(13.41F, 12.0F)
                path.lineToRelative(4.89F, -4.89F)
                path.curveToRelative(0.38F, -0.38F, 0.38F, -1.02F, 0.0F, -1.4F)
                path.close()
                ImageVectorBuilder.addPath(builder, path.nodes, fill)
                close = builder.build()
                IconCache.close = close
            }
            IconViews.icon(close, "Cancel", null, 0L, composer, 48, 12)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slot 17 draws the rounded check mark labelled "Confirm", cached in IconViews.done.
     */
    private fun drawConfirmButton(p1: Any?, p2: Any?, p3: Any?): Any {
        val buttonScope = p1 as ContentScope
        val composer = p2 as Composer
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            var done = IconViews.done
            if (done == null) {
                val builder = ImageVectorBuilder("Rounded.Done", false)
                val fill = SolidColor(ColorConstants.black)
                val path = PathBuilder()
                // From (9, 16.2), the relative line reaches (5.5, 12.7) to form the short arm. The
                // rounded caps and the long arm up to (20.3, 7.7) follow. The final lineTo returns
                // to (9, 16.2) before close, so the outline ends where it started.
                path.moveTo(9.0F, 16.2F)
                path.lineToRelative(-3.5F, -3.5F)
                path.curveToRelative(-0.39F, -0.39F, -1.01F, -0.39F, -1.4F, 0.0F)
                path.curveToRelative(-0.39F, 0.39F, -0.39F, 1.01F, 0.0F, 1.4F)
                path.lineToRelative(4.19F, 4.19F)
                path.curveToRelative(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F)
                path.lineTo(20.3F, 7.7F)
                path.curveToRelative(0.39F, -0.39F, 0.39F, -1.01F, 0.0F, -1.4F)
                path.curveToRelative(-0.39F, -0.39F, -1.01F, -0.39F, -1.4F, 0.0F)
                path.lineTo(9.0F, 16.2F)
                path.close()
                ImageVectorBuilder.addPath(builder, path.nodes, fill)
                done = builder.build()
                IconViews.done = done
            }
            IconViews.icon(done, "Confirm", null, 0L, composer, 48, 12)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slot 18 emits the text "ORIENTATION" from a literal. Every other text slot in this class
     * reads its string from resources.
     */
    private fun drawOrientationChip(p1: Any?, p2: Any?, p3: Any?): Any {
        val chipScope = p1 as LabelScope
        val composer = p2 as Composer
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // The string is the first argument. Across this class, the third argument takes a
            // colour, the fourth a TextSizes value, the fifth a FontWeights value and the
            // fourteenth a TextStyle. Slots that need none of these leave them at null or 0L.
            TextKt.text(
                "ORIENTATION",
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
                composer,
                6,
                0,
                131070,
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Slots 0 to 12 are inline branches that fall through to the shared return Unit at the end.
     * Slots 13 to 18 return their helper's result directly, and any other value, negatives
     * included, takes the else branch. The expected type of p1 differs per slot (ContentScope,
     * LazyItemScope, LabelScope or CardScope). Each instance must therefore be invoked with the
     * scope type its branch casts to.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // Modifiers.default is the base for every size, height and padding modifier built below.
        // It is read once per invoke, even for slots that use none.
        val modifier = Modifiers.default
        when (index) {
            0 -> {
                val buttonScope = p1 as ContentScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Slot 0 shows the confirm-install string at 12 sp with
                    // FontWeights.titleWeight, loaded through StringResources with the composer.
                    TextKt.text(
                        StringResources.load(R.string.confirm_install, composer),
                        null,
                        0L,
                        TextSizes.sp(12),
                        FontWeights.titleWeight,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        199680,
                        0,
                        131030,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 1 emits its own column node inside a lazy item. Everything between
            // startReusableNode and composer.end(true) becomes that node's content, so the icon,
            // header text and spacer must stay inside that span.
            1 -> {
                val itemScope = p1 as LazyItemScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val alignment = Alignments.centerHorizontally
                    // Children are arranged from the top and centred horizontally. The measure
                    // policy is obtained before the node is started.
                    val measurePolicy = ColumnLayout.measurePolicy(ColumnArrangements.top, alignment, composer, 48)
                    // The key hash and the current local map are read before the node is started.
                    // The Updater calls below then hand them to the node.
                    val keyHash = composer.compositeKeyHash.hashCode()
                    val localMap = composer.currentLocalMap()
                    val materialized = ComposedModifiers.materialize(composer, modifier)
                    val factory = ComposeUiNode.constructor
                    composer.startReusableNode()
                    // On insertion, a node is created from ComposeUiNode.constructor; otherwise
                    // the existing node is reused. The Updater calls that follow therefore apply
                    // to either a fresh or a reused node.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    // The five Updater calls set the measure policy, local map, key hash, update
                    // block and modifier on the node. They come after the create-or-reuse step
                    // because they act on the node that step provided.
                    Updater.set(composer, measurePolicy, ComposeUiNode.setMeasurePolicy)
                    Updater.set(composer, localMap, ComposeUiNode.setLocalMap)
                    Updater.setKeyHash(composer, keyHash, ComposeUiNode.setCompositeKeyHash)
                    Updater.update(composer, ComposeUiNode.updateBlock)
                    Updater.set(composer, materialized, ComposeUiNode.setModifier)
                    // The gear vector is cached in SettingsIcons.settings. Like the other cached
                    // icons, it is built only inside the guarded branch.
                    var settings = SettingsIcons.settings
                    if (settings == null) {
                        val builder = ImageVectorBuilder("Rounded.Settings", false)
                        val fill = SolidColor(ColorConstants.black)
                        val path = PathBuilder()
                        path.moveTo(19.5F, 12.0F)
                        path.curveToRelative(0.0F, -0.23F, -0.01F, -0.45F, -0.03F, -0.68F)
                        path.lineToRelative(1.86F, -1.41F)
                        path.curveToRelative(0.4F, -0.3F, 0.51F, -0.86F, 0.26F, -1.3F)
                        path.lineToRelative(-1.87F, -3.23F)
                        path.curveToRelative(-0.25F, -0.44F, -0.79F, -0.62F, -1.25F, -0.42F)
                        path.lineToRelative(-2.15F, 0.91F)
                        path.curveToRelative(-0.37F, -0.26F, -0.76F, -0.49F, -1.17F, -0.68F)
                        path.lineToRelative(-0.29F, -2.31F)
                        path.curveTo(14.8F, 2.38F, 14.37F, 2.0F, 13.87F, 2.0F)
                        path.horizontalLineToRelative(-3.73F)
                        path.curveTo(9.63F, 2.0F, 9.2F, 2.38F, 9.14F, 2.88F)
                        path.lineTo(8.85F, 5.19F)
                        path.curveToRelative(-0.41F, 0.19F, -0.8F, 0.42F, -1.17F, 0.68F)
                        path.lineTo(5.53F, 4.96F)
                        path.curveToRelative(-0.46F, -0.2F, -1.0F, -0.02F, -1.25F, 0.42F)
                        path.lineTo(2.41F, 8.62F)
                        path.curveToRelative(-0.25F, 0.44F, -0.14F, 0.99F, 0.26F, 1.3F)
                        path.lineToRelative(1.86F, 1.41F)
                        path.curveTo(4.51F, 11.55F, 4.5F, 11.77F, 4.5F, 12.0F)
                        path.reflectiveCurveToRelative(0.01F, 0.45F, 0.03F, 0.68F)
                        path.lineToRelative(-1.86F, 1.41F)
                        path.curveToRelative(-0.4F, 0.3F, -0.51F, 0.86F, -0.26F, 1.3F)
                        path.lineToRelative(1.87F, 3.23F)
                        path.curveToRelative(0.25F, 0.44F, 0.79F, 0.62F, 1.25F, 0.42F)
                        path.lineToRelative(2.15F, -0.91F)
                        path.curveToRelative(0.37F, 0.26F, 0.76F, 0.49F, 1.17F, 0.68F)
                        path.lineToRelative(0.29F, 2.31F)
                        path.curveTo(9.2F, 21.62F, 9.63F, 22.0F, 10.13F, 22.0F)
                        path.horizontalLineToRelative(3.73F)
                        path.curveToRelative(0.5F, 0.0F, 0.93F, -0.38F, 0.99F, -0.88F)
                        path.lineToRelative(0.29F, -2.31F)
                        path.curveToRelative(0.41F, -0.19F, 0.8F, -0.42F, 1.17F, -0.68F)
                        path.lineToRelative(2.15F, 0.91F)
                        path.curveToRelative(0.46F, 0.2F, 1.0F, 0.02F, 1.25F, -0.42F)
                        path.lineToRelative(1.87F, -3.23F)
                        path.curveToRelative(0.25F, -0.44F, 0.14F, -0.99F, -0.26F, -1.3F)
                        path.lineToRelative(-1.86F, -1.41F)
                        path.curveTo(19.49F, 12.45F, 19.5F, 12.23F, 19.5F, 12.0F)
                        path.close()
                        // This second subpath is a circle of radius 3.5 around (12.04, 12). It is
                        // traced from (12.04, 15.5) through (8.54, 12), (12.04, 8.5) and (15.54,
                        // 12), with each reflective segment mirroring the control point before it.
                        path.moveTo(12.04F, 15.5F)
                        path.curveToRelative(-1.93F, 0.0F, -3.5F, -1.57F, -3.5F, -3.5F)
                        path.reflectiveCurveToRelative(1.57F, -3.5F, 3.5F, -3.5F)
                        path.reflectiveCurveToRelative(3.5F, 1.57F, 3.5F, 3.5F)
                        // The last quarter is an absolute ReflectiveCurveTo node ending at the
                        // subpath start (12.04, 15.5). It is added to the list held in nodes
                        // rather than through a PathBuilder method. That same list reference, not
                        // a fresh read of path.nodes, is passed to addPath.
                        val closingCurve = ReflectiveCurveTo(13.97F, 15.5F, 12.04F, 15.5F)
                        val nodes = path.nodes
                        nodes.add(closingCurve)
                        path.close()
                        ImageVectorBuilder.addPath(builder, nodes, fill)
                        settings = builder.build()
                        SettingsIcons.settings = settings
                    }
                    // The gear gets the fixed tint, a size of 24 built on the base modifier and a
                    // null label.
                    val tint = ColorFactory.fromArgb(0xFF00E5FFL)
                    IconViews.icon(settings, null, Sizing.size(modifier, 24), tint, composer, 3504, 0)
                    val header = StringResources.load(R.string.settings_header_info_tools, composer)
                    // The header style copies a style read from MaterialTheme for this composer.
                    // It overrides the font weight with FontWeights.headerWeight and the size with
                    // TextSizes.sp(2), and passes 0L or null for the other fields.
                    val headerStyle = TextStyle.copyOf(
                        MaterialTheme.b(composer).j,
                        0L,
                        0L,
                        FontWeights.headerWeight,
                        TextSizes.sp(2),
                        0L,
                        null,
                        16777083,
                    )
                    TextKt.text(
                        header,
                        null,
                        ColorConstants.headerTextColor,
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
                        headerStyle,
                        composer,
                        384,
                        0,
                        65530,
                    )
                    // The spacer of height 10 is the last child of the column and sits below the
                    // header text.
                    SpacerComposables.spacer(composer, Sizing.height(modifier, 10))
                    // end(true) closes the node opened by startReusableNode. Both calls sit inside
                    // the guarded branch, so when the slot is skipped neither runs and the pair
                    // stays balanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 2 shows the danger-title string with FontWeights.warningWeight.
            2 -> {
                val chipScope = p1 as LabelScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.text(
                        StringResources.load(R.string.settings_tweaks_danger_title, composer),
                        null,
                        0L,
                        0L,
                        FontWeights.warningWeight,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        196608,
                        0,
                        131038,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 3 shows the danger description at 10 sp, with no weight override.
            3 -> {
                val chipScope = p1 as LabelScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.text(
                        StringResources.load(R.string.settings_tweaks_danger_desc, composer),
                        null,
                        0L,
                        TextSizes.sp(10),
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
                        composer,
                        3072,
                        0,
                        131062,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 4 draws the back-hand icon tinted ColorConstants.black, with no label, cached
            // in IconViews.backHand.
            4 -> {
                val chipScope = p1 as ContentScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var backHand = IconViews.backHand
                    if (backHand == null) {
                        val builder = ImageVectorBuilder("Rounded.BackHand", false)
                        val fill = SolidColor(ColorConstants.black)
                        val path = PathBuilder()
                        path.moveTo(21.0F, 16.0F)
                        path.curveToRelative(0.0F, 4.42F, -3.58F, 8.0F, -8.0F, 8.0F)
                        path.curveToRelative(-3.26F, 0.0F, -6.19F, -1.99F, -7.4F, -5.02F)
                        path.lineToRelative(-3.03F, -7.61F)
                        path.curveTo(2.26F, 10.58F, 3.0F, 9.79F, 3.81F, 10.05F)
                        path.lineToRelative(0.79F, 0.26F)
                        path.curveToRelative(0.56F, 0.18F, 1.02F, 0.61F, 1.24F, 1.16F)
                        path.lineToRelative(1.28F, 3.21F)
                        path.curveTo(7.2F, 14.88F, 7.38F, 15.0F, 7.58F, 15.0F)
                        path.horizontalLineTo(8.0F)
                        path.verticalLineTo(3.25F)
                        path.curveTo(8.0F, 2.56F, 8.56F, 2.0F, 9.25F, 2.0F)
                        path.reflectiveCurveToRelative(1.25F, 0.56F, 1.25F, 1.25F)
                        path.verticalLineToRelative(8.25F)
                        path.curveToRelative(0.0F, 0.28F, 0.22F, 0.5F, 0.5F, 0.5F)
                        path.lineToRelative(0.0F, 0.0F)
                        path.curveToRelative(0.28F, 0.0F, 0.5F, -0.22F, 0.5F, -0.5F)
                        path.verticalLineTo(1.25F)
                        path.curveTo(11.5F, 0.56F, 12.06F, 0.0F, 12.75F, 0.0F)
                        // The absolute curveTo above reaches (12.75, 0), and this absolute
                        // reflective node ends at (14, 1.25), the top of the next finger. It is
                        // added to the list held in nodes, and that list is what addPath receives.
                        val fingerCurve = ReflectiveCurveTo(14.0F, 0.56F, 14.0F, 1.25F)
                        val nodes = path.nodes
                        nodes.add(fingerCurve)
                        path.verticalLineTo(11.5F)
                        path.curveToRelative(0.0F, 0.28F, 0.22F, 0.5F, 0.5F, 0.5F)
                        path.lineToRelative(0.0F, 0.0F)
                        path.curveToRelative(0.28F, 0.0F, 0.5F, -0.22F, 0.5F, -0.5F)
                        path.verticalLineTo(2.75F)
                        path.curveToRelative(0.0F, -0.69F, 0.56F, -1.25F, 1.25F, -1.25F)
                        path.curveToRelative(0.69F, 0.0F, 1.25F, 0.56F, 1.25F, 1.25F)
                        path.verticalLineToRelative(8.75F)
                        path.curveToRelative(0.0F, 0.28F, 0.22F, 0.5F, 0.5F, 0.5F)
                        path.lineToRelative(0.0F, 0.0F)
                        path.curveToRelative(0.28F, 0.0F, 0.5F, -0.22F, 0.5F, -0.5F)
                        path.verticalLineTo(5.75F)
                        path.curveToRelative(0.0F, -0.69F, 0.56F, -1.25F, 1.25F, -1.25F)
                        // Tracing the last finger, the segments after (14, 1.25) reach (18.5,
                        // 5.75), and the curve above moves to (19.75, 4.5). This reflective node
                        // ends at (21, 5.75). verticalLineTo(16) then returns to the outline's
                        // start at (21, 16).
                        nodes.add(ReflectiveCurveTo(21.0F, 5.06F, 21.0F, 5.75F))
                        path.verticalLineTo(16.0F)
                        path.close()
                        ImageVectorBuilder.addPath(builder, nodes, fill)
                        backHand = builder.build()
                        IconViews.backHand = backHand
                    }
                    IconViews.icon(backHand, null, null, ColorConstants.black, composer, 3120, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 5 shows the permissions section header inside a lazy item.
            5 -> {
                val itemScope = p1 as LazyItemScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SectionHeader.sectionHeader(
                        StringResources.load(R.string.settings_permissions_header, composer),
                        composer,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            6 -> {
                val itemScope = p1 as LazyItemScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Slot 6 uppercases the about-app string with Kotlin's uppercase(), which uses
                    // the root locale rather than the device locale. Slot 9 shows the same string
                    // unchanged at 12 sp.
                    SectionHeader.sectionHeader(
                        StringResources.load(R.string.about_app, composer).uppercase(),
                        composer,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 7 shows the app name with FontWeights.titleWeight.
            7 -> {
                val cardScope = p1 as LabelScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.text(
                        StringResources.load(R.string.app_name, composer),
                        null,
                        0L,
                        0L,
                        FontWeights.titleWeight,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        196608,
                        0,
                        131038,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 8 shows the version line in ColorConstants.versionTextColor at 11 sp.
            8 -> {
                val cardScope = p1 as CardScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The two values fill the placeholders of R.string.version_info in order, a
                    // String then an Int. If the resource's placeholder types stop matching this
                    // array, the formatting in getString throws at runtime.
                    val formatArgs = arrayOf<Any>("3.0.9", 39)
                    // Resources are read from the composition local PlatformLocals.resources and
                    // formatted with getString(id, args). The cast throws if that local holds
                    // anything other than android.content.res.Resources.
                    val versionText = (composer.consume(PlatformLocals.resources) as Resources)
                        .getString(R.string.version_info, *formatArgs)
                    val fontSize = TextSizes.sp(11)
                    TextKt.text(
                        versionText,
                        null,
                        ColorConstants.versionTextColor,
                        fontSize,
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
                        composer,
                        3456,
                        0,
                        131058,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 9 shows the about-app string at 12 sp, not uppercased.
            9 -> {
                val chipScope = p1 as LabelScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.text(
                        StringResources.load(R.string.about_app, composer),
                        null,
                        0L,
                        TextSizes.sp(12),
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
                        composer,
                        3072,
                        0,
                        131062,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 10 draws the open-in-new icon at a size of 16 built on the base modifier, with
            // no label, cached in IconCache.openInNew.
            10 -> {
                val chipScope = p1 as ContentScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var openInNew = IconCache.openInNew
                    if (openInNew == null) {
                        val builder = ImageVectorBuilder("AutoMirrored.Rounded.OpenInNew", true)
                        val fill = SolidColor(ColorConstants.black)
                        val path = PathBuilder()
                        path.moveTo(18.0F, 19.0F)
                        path.horizontalLineTo(6.0F)
                        path.curveToRelative(-0.55F, 0.0F, -1.0F, -0.45F, -1.0F, -1.0F)
                        path.verticalLineTo(6.0F)
                        path.curveToRelative(0.0F, -0.55F, 0.45F, -1.0F, 1.0F, -1.0F)
                        path.horizontalLineToRelative(5.0F)
                        path.curveToRelative(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F)
                        path.reflectiveCurveToRelative(-0.45F, -1.0F, -1.0F, -1.0F)
                        path.horizontalLineTo(5.0F)
                        path.curveToRelative(-1.11F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F)
                        path.verticalLineToRelative(14.0F)
                        path.curveToRelative(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F)
                        path.horizontalLineToRelative(14.0F)
                        path.curveToRelative(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F)
                        path.verticalLineToRelative(-6.0F)
                        path.curveToRelative(0.0F, -0.55F, -0.45F, -1.0F, -1.0F, -1.0F)
                        path.reflectiveCurveToRelative(-1.0F, 0.45F, -1.0F, 1.0F)
                        path.verticalLineToRelative(5.0F)
                        path.curveToRelative(0.0F, 0.55F, -0.45F, 1.0F, -1.0F, 1.0F)
                        path.close()
                        // The second subpath is the arrow. From (14, 4) it builds the head and a
                        // diagonal shaft down to (8.46, 14.13). It then climbs back to (19, 6.41),
                        // runs along the right edge via (21, 4) and (20, 3) to (15, 3), and closes
                        // at (14, 4).
                        path.moveTo(14.0F, 4.0F)
                        path.curveToRelative(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F)
                        path.horizontalLineToRelative(2.59F)
                        path.lineToRelative(-9.13F, 9.13F)
                        path.curveToRelative(-0.39F, 0.39F, -0.39F, 1.02F, 0.0F, 1.41F)
                        path.curveToRelative(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F)
                        path.lineTo(19.0F, 6.41F)
                        path.verticalLineTo(9.0F)
                        path.curveToRelative(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F)
                        path.reflectiveCurveToRelative(1.0F, -0.45F, 1.0F, -1.0F)
                        path.verticalLineTo(4.0F)
                        path.curveToRelative(0.0F, -0.55F, -0.45F, -1.0F, -1.0F, -1.0F)
                        path.horizontalLineToRelative(-5.0F)
                        path.curveToRelative(-0.55F, 0.0F, -1.0F, 0.45F, -1.0F, 1.0F)
                        path.close()
                        ImageVectorBuilder.addPath(builder, path.nodes, fill)
                        openInNew = builder.build()
                        IconCache.openInNew = openInNew
                    }
                    IconViews.icon(openInNew, null, Sizing.size(modifier, 16), 0L, composer, 432, 8)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 11 draws the display-settings icon at a size of 32 with padding. The icon is
            // five paths added to one builder in order: the monitor outline, an upper bar, an
            // upper knob, a lower bar and a lower knob.
            11 -> {
                val itemScope = p1 as LazyItemScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var displaySettings = SettingsIcons.displaySettings
                    if (displaySettings == null) {
                        val builder = ImageVectorBuilder("Rounded.DisplaySettings", false)
                        val black = ColorConstants.black
                        val fill = SolidColor(black)
                        val path = PathBuilder()
                        path.moveTo(20.0F, 3.0F)
                        path.horizontalLineTo(4.0F)
                        path.curveTo(2.9F, 3.0F, 2.0F, 3.9F, 2.0F, 5.0F)
                        path.verticalLineToRelative(12.0F)
                        path.curveToRelative(0.0F, 1.1F, 0.89F, 2.0F, 2.0F, 2.0F)
                        path.horizontalLineToRelative(4.0F)
                        path.verticalLineToRelative(1.0F)
                        path.curveToRelative(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F)
                        path.horizontalLineToRelative(6.0F)
                        path.curveToRelative(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F)
                        path.verticalLineToRelative(-1.0F)
                        path.horizontalLineToRelative(4.0F)
                        path.curveToRelative(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F)
                        path.verticalLineTo(5.0F)
                        path.curveTo(22.0F, 3.89F, 21.1F, 3.0F, 20.0F, 3.0F)
                        path.close()
                        // The inner rectangle from (4, 5) to (20, 17) is a second subpath of the
                        // same outline path.
                        path.moveTo(20.0F, 17.0F)
                        path.horizontalLineTo(4.0F)
                        path.verticalLineTo(5.0F)
                        path.horizontalLineToRelative(16.0F)
                        path.verticalLineTo(17.0F)
                        path.close()
                        ImageVectorBuilder.addPath(builder, path.nodes, fill)
                        val topBarFill = SolidColor(black)
                        // The bars are built as raw node lists rather than with PathBuilder, and
                        // 32 is only the ArrayList's initial capacity. Trace: MoveTo(6, 8.25),
                        // then +8 to (14, 8.25), +1.5 down to (14, 9.75) and -8 back to (6, 9.75).
                        // The close completes an 8 by 1.5 rectangle.
                        val topBar = ArrayList<Any>(32)
                        topBar.add(MoveTo(6.0F, 8.25F))
                        topBar.add(RelativeHorizontalTo(8.0F))
                        topBar.add(RelativeVerticalTo(1.5F))
                        topBar.add(RelativeHorizontalTo(-8.0F))
                        // The same ClosePath.instance object is appended to both bar lists.
                        val closePath = ClosePath.instance
                        topBar.add(closePath)
                        ImageVectorBuilder.addPath(builder, topBar, topBarFill)
                        val topKnobFill = SolidColor(black)
                        val topKnob = PathBuilder()
                        // Knob trace: (16.5, 9.75), (18, 9.75), (18, 8.25), (16.5, 8.25), (16.5,
                        // 7), (15, 7), (15, 11), (16.5, 11), then closed back to the start.
                        topKnob.moveTo(16.5F, 9.75F)
                        topKnob.lineToRelative(1.5F, 0.0F)
                        topKnob.lineToRelative(0.0F, -1.5F)
                        topKnob.lineToRelative(-1.5F, 0.0F)
                        topKnob.lineToRelative(0.0F, -1.25F)
                        topKnob.lineToRelative(-1.5F, 0.0F)
                        topKnob.lineToRelative(0.0F, 4.0F)
                        topKnob.lineToRelative(1.5F, 0.0F)
                        topKnob.close()
                        ImageVectorBuilder.addPath(builder, topKnob.nodes, topKnobFill)
                        val bottomBarFill = SolidColor(black)
                        // The lower bar is the same 8 by 1.5 rectangle, starting at (10, 12.25)
                        // instead of (6, 8.25).
                        val bottomBar = ArrayList<Any>(32)
                        bottomBar.add(MoveTo(10.0F, 12.25F))
                        bottomBar.add(RelativeHorizontalTo(8.0F))
                        bottomBar.add(RelativeVerticalTo(1.5F))
                        bottomBar.add(RelativeHorizontalTo(-8.0F))
                        bottomBar.add(closePath)
                        ImageVectorBuilder.addPath(builder, bottomBar, bottomBarFill)
                        val bottomKnobFill = SolidColor(black)
                        val bottomKnob = PathBuilder()
                        // Lower knob trace: (7.5, 15), (9, 15), (9, 11), (7.5, 11), (7.5, 12.25),
                        // (6, 12.25), (6, 13.75), (7.5, 13.75), then closed.
                        bottomKnob.moveTo(7.5F, 15.0F)
                        bottomKnob.lineToRelative(1.5F, 0.0F)
                        bottomKnob.lineToRelative(0.0F, -4.0F)
                        bottomKnob.lineToRelative(-1.5F, 0.0F)
                        bottomKnob.lineToRelative(0.0F, 1.25F)
                        bottomKnob.lineToRelative(-1.5F, 0.0F)
                        bottomKnob.lineToRelative(0.0F, 1.5F)
                        bottomKnob.lineToRelative(1.5F, 0.0F)
                        bottomKnob.close()
                        ImageVectorBuilder.addPath(builder, bottomKnob.nodes, bottomKnobFill)
                        displaySettings = builder.build()
                        SettingsIcons.displaySettings = displaySettings
                    }
                    // This uses the same tint literal as slot 1, the back arrow and the default
                    // branch.
                    val tint = ColorFactory.fromArgb(0xFF00E5FFL)
                    IconViews.icon(
                        displaySettings,
                        null,
                        SpacerComposables.padding(Sizing.size(modifier, 32), 0.0F, 8.0F, 7),
                        tint,
                        composer,
                        3504,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // Slot 12 emits only a spacer of height 12 built on the base modifier.
            12 -> {
                val itemScope = p1 as LazyItemScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SpacerComposables.spacer(composer, Sizing.height(modifier, 12))
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // The helpers are returned directly, so their Unit becomes invoke's result. Each
            // repeats the casts and the guard of the inline slots.
            13 -> return drawBackButton(p1, p2, p3)
            14 -> return drawTestButton(p1, p2, p3)
            15 -> return drawResetButton(p1, p2, p3)
            16 -> return drawCancelButton(p1, p2, p3)
            17 -> return drawConfirmButton(p1, p2, p3)
            18 -> return drawOrientationChip(p1, p2, p3)
            else -> {
                // The default branch is reached for index 19 and for every value not matched
                // above, including negatives. It draws the screen-rotation icon, cached in
                // SharedIcons.screenRotation.
                val chipScope = p1 as ContentScope
                val composer = p2 as Composer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var screenRotation = SharedIcons.screenRotation
                    if (screenRotation == null) {
                        val builder = ImageVectorBuilder("Rounded.ScreenRotation", false)
                        val fill = SolidColor(ColorConstants.black)
                        val path = PathBuilder()
                        // The icon has four subpaths: the rounded device body, its inner cut-out
                        // starting at (14.12, 20.48), and two curved arrows starting at (17.61,
                        // 1.4) and (8.85, 20.16) in opposite corners.
                        path.moveTo(10.23F, 1.75F)
                        path.curveToRelative(-0.59F, -0.59F, -1.54F, -0.59F, -2.12F, 0.0F)
                        path.lineTo(1.75F, 8.11F)
                        path.curveToRelative(-0.59F, 0.59F, -0.59F, 1.54F, 0.0F, 2.12F)
                        path.lineToRelative(12.02F, 12.02F)
                        path.curveToRelative(0.59F, 0.59F, 1.54F, 0.59F, 2.12F, 0.0F)
                        path.lineToRelative(6.36F, -6.36F)
                        path.curveToRelative(0.59F, -0.59F, 0.59F, -1.54F, 0.0F, -2.12F)
                        path.lineTo(10.23F, 1.75F)
                        path.close()
                        path.moveTo(14.12F, 20.48F)
                        path.lineTo(3.52F, 9.88F)
                        path.curveToRelative(-0.39F, -0.39F, -0.39F, -1.02F, 0.0F, -1.41F)
                        path.lineToRelative(4.95F, -4.95F)
                        path.curveToRelative(0.39F, -0.39F, 1.02F, -0.39F, 1.41F, 0.0F)
                        path.lineToRelative(10.61F, 10.61F)
                        path.curveToRelative(0.39F, 0.39F, 0.39F, 1.02F, 0.0F, 1.41F)
                        path.lineToRelative(-4.95F, 4.95F)
                        path.curveToRelative(-0.39F, 0.38F, -1.03F, 0.38F, -1.42F, -0.01F)
                        path.close()
                        path.moveTo(17.61F, 1.4F)
                        path.curveTo(16.04F, 0.57F, 14.06F, -0.03F, 11.81F, 0.02F)
                        path.curveToRelative(-0.18F, 0.0F, -0.26F, 0.22F, -0.14F, 0.35F)
                        path.lineToRelative(3.48F, 3.48F)
                        path.lineToRelative(1.33F, -1.33F)
                        path.curveToRelative(3.09F, 1.46F, 5.34F, 4.37F, 5.89F, 7.86F)
                        path.curveToRelative(0.06F, 0.41F, 0.44F, 0.69F, 0.86F, 0.62F)
                        path.curveToRelative(0.41F, -0.06F, 0.69F, -0.45F, 0.62F, -0.86F)
                        path.curveToRelative(-0.6F, -3.8F, -2.96F, -7.0F, -6.24F, -8.74F)
                        path.close()
                        path.moveTo(8.85F, 20.16F)
                        path.lineToRelative(-1.33F, 1.33F)
                        path.curveToRelative(-3.09F, -1.46F, -5.34F, -4.37F, -5.89F, -7.86F)
                        path.curveToRelative(-0.06F, -0.41F, -0.44F, -0.69F, -0.86F, -0.62F)
                        path.curveToRelative(-0.41F, 0.06F, -0.69F, 0.45F, -0.62F, 0.86F)
                        path.curveToRelative(0.6F, 3.81F, 2.96F, 7.01F, 6.24F, 8.75F)
                        path.curveToRelative(1.57F, 0.83F, 3.55F, 1.43F, 5.8F, 1.38F)
                        path.curveToRelative(0.18F, 0.0F, 0.26F, -0.22F, 0.14F, -0.35F)
                        path.lineToRelative(-3.48F, -3.49F)
                        path.close()
                        ImageVectorBuilder.addPath(builder, path.nodes, fill)
                        screenRotation = builder.build()
                        SharedIcons.screenRotation = screenRotation
                    }
                    IconViews.icon(screenRotation, null, null, ColorFactory.fromArgb(0xFF00E5FFL), composer, 3120, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // This is the shared exit for slots 0 to 12 and the default branch. The helper slots have
        // already returned above.
        return Unit
    }
}
