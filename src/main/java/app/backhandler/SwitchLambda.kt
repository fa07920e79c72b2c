/*
 * Runs one of many unrelated single-argument callbacks, chosen by an integer selector, against a
 * captured target object. Each instance holds only the immutable selector and target. On every
 * call, invoke casts the target and the argument to the types that branch expects and works on
 * them; any state that changes lives in the target, such as a border node's cache, a scroll state
 * or a recomposer driver. Selectors 0 through 25 each have a branch, and every other value falls
 * through to the final integer-update branch. A caller must pair each selector with a target and
 * argument of the matching types, or the casts throw ClassCastException.
 */
package app.backhandler

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import androidx.lifecycle.Lifecycle
import animation.AnimationProgress
import animation.Converters
import animation.IndexedLambda
import app.function.BinaryFunction
import app.function.UnaryFunction
import checks.Assertions
import collections.CollectionBase
import collections.CollectionUtils
import collections.EmptyItemList
import collections.MapBase
import components.UiHelpers
import database.DatabaseHolder
import disposal.DisposeAction
import drawcache.CacheScope
import drawing.DrawScopeImpl
import drawing.Drawer
import drawing.FillStyle
import drawing.StrokeStyle
import errors.UnmatchedBranchException
import fonts.FontRequest
import fonts.FontResolver
import foundation.BorderCache
import foundation.BorderNode
import foundation.ClickHandlerNode
import foundation.CornerMath
import foundation.PathBorderDraw
import foundation.RectBorderDraw
import foundation.RoundedBorderDraw
import geometry.PointOffset
import geometry.RoundedBounds
import geometry.SizeMath
import gestures.ScrollHandler
import graphics.Colors
import graphics.GraphicsCanvas
import graphics.GraphicsPath
import graphics.ImageConfig
import graphics.PathOutline
import graphics.Paths
import graphics.PixelImage
import graphics.RectOutline
import graphics.RoundedOutline
import graphics.ShapeOutline
import graphics.TintFilter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.a0_2
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptorKt
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.modules.SerializersModuleCollector
import lazylist.LazyScrollState
import lazylist.MeasuredLayout
import lists.GridController
import lists.ListController
import mathutil.MathUtils
import navigation.BackScope
import pager.PagerScrollHandler
import runtime.CompositionHandle
import runtime.DriverState
import runtime.IntState
import runtime.RecompositionDriver
import saveable.SaveableRegistryHolder
import saveable.ValueRegistry
import signals.CompletionSignal
import sizes.IntSizes
import snapshot.StateObserver
import snapshot.TrackedStateObject
import storage.SqlDatabase
import structures.ReadCountMap
import structures.TrackedSet
import theme.Palette
import ui.AccessibilityStateObserver
import ui.CombinedModifier
import ui.EmptyModifier
import ui.Insets
import ui.LayoutScope
import ui.PaddingElement
import ui.TextStyleSpec
import units.DpMath

/**
 * The selector picks the behaviour and the target is the captured receiver for it; both are public
 * JVM fields and never change after construction.
 */
class SwitchLambda(
    @JvmField val selector: Int,
    @JvmField val target: Any?
) : UnaryFunction {

    // The third argument is accepted but not stored
    constructor(target: Any?, selector: Int, ignored: Any?) : this(selector, target)

    /**
     * The result is a value for some selectors (a string, typeface, offset, draw lambda or
     * boolean) and Unit for the side-effect-only branches.
     */
    override fun invoke(input: Any?): Any? =
        when (selector) {
            // Enables the holder's callback and activates its controller before creating the
            // entry, so the returned entry wraps a handler that is already live.
            0 -> {
                val holder = target as BackHandlerHolder
                val scope = input as BackScope
                holder.callback.setEnabled(true)
                holder.controller.setActive(true)
                BackHandlerEntry(scope, holder)
            }
            // The identity check stops a collection that contains itself from calling its own
            // toString and recursing without end; null input prints as "null".
            1 -> if (input === (target as CollectionBase)) "(this Collection)" else input.toString()
            // Renders one map entry as key=value, printing "(this Map)" in place of a key or value
            // that is the map itself, which avoids infinite recursion for self-referencing maps.
            2 -> {
                val map = target as MapBase
                val entry = input as Map.Entry<*, *>
                val key = entry.key
                val value = entry.value
                (if (key === map) "(this Map)" else key.toString()) + '=' + (if (value !== map) value.toString() else "(this Map)")
            }
            // Keeps two state holders in sync with the accessibility manager across lifecycle
            // changes; events other than resume and pause are ignored.
            3 -> {
                val observer = target as AccessibilityStateObserver
                val event = input as Lifecycle.Event
                // On resume, the current values are read into the states before the listeners are
                // registered, so changes that happened while paused are picked up at once.
                if (event == Lifecycle.Event.ON_RESUME) {
                    val manager = observer.manager
                    val enabled = manager.isEnabled
                    observer.enabledState.value = enabled
                    val touchExplorationEnabled = manager.isTouchExplorationEnabled
                    observer.touchExplorationState.value = touchExplorationEnabled
                    manager.addTouchExplorationStateChangeListener(observer)
                    manager.addAccessibilityStateChangeListener(observer)
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    // Pause removes the same two listeners that resume added, so repeated
                    // resume/pause cycles do not keep adding registrations.
                    val manager = observer.manager
                    manager.removeTouchExplorationStateChangeListener(observer)
                    manager.removeAccessibilityStateChangeListener(observer)
                }
                Unit
            }
            // Resolves a copy of the request whose first field is null, with weight, style,
            // synthesis and cache key kept; the branch returns only the resolved typeface.
            4 -> {
                val resolver = target as FontResolver
                val request = input as FontRequest
                val weight = request.weight
                val style = request.style
                val synthesis = request.synthesis
                val cacheKey = request.cacheKey
                resolver.resolve(FontRequest(null, weight, style, synthesis, cacheKey)).typeface
            }
            // Completes the signal with a null value; the argument is ignored.
            5 -> {
                (target as CompletionSignal).complete(null)
                Unit
            }
            // Forwards the argument, which may be any object, to the composition handle as a
            // recorded read.
            6 -> {
                (target as CompositionHandle).recordRead(input)
                Unit
            }
            // Handles completion of the driver's effect job: the optional cause is wrapped in a
            // CancellationException that is then used to shut the driver down.
            7 -> {
                val driver = target as RecompositionDriver
                val cause = input as Throwable?
                val e = CancellationException("Recomposer effect job completed")
                e.initCause(cause)
                // All driver state changes happen under stateLock, so the check of runnerJob and
                // the following transition cannot interleave with other users of that lock.
                synchronized(driver.stateLock) {
                    val runnerJob = driver.runnerJob
                    // With a runner job still alive, the driver only moves to ShuttingDown; the
                    // job is cancelled, pending work is dropped, and a completion callback
                    // carrying the original cause finishes the shutdown later.
                    if (runnerJob != null) {
                        driver.state.updateState(null, DriverState.ShuttingDown)
                        runnerJob.cancel(e)
                        driver.pendingWork = null
                        runnerJob.onCompletion(PairSwitchLambda(driver, 6, cause))
                    } else {
                        // With no runner job there is nothing to wait for, so the close cause is
                        // stored and the driver goes straight to ShutDown.
                        driver.closeCause = e
                        driver.state.updateState(null, DriverState.ShutDown)
                    }
                }
                Unit
            }
            // Every argument is added to the set, including null; a tracked state object is first
            // marked read with flag 4.
            8 -> {
                val set = target as TrackedSet
                if (input is TrackedStateObject) {
                    input.markRead(4)
                }
                set.add(input)
                Unit
            }
            // Emits a one-character text in the palette's style, padded by 4 on the last two of
            // the four inset values and 0 on the other two; the branch ignores any result of the
            // text call.
            9 -> {
                val palette = target as Palette
                val scope = input as LayoutScope
                val style = TextStyleSpec(palette)
                val inset = 4f
                val none = 0f
                val insets = Insets(none, none, inset, inset)
                val emptyModifier = EmptyModifier.instance
                val padding = PaddingElement(insets)
                UiHelpers.text(
                    scope,
                    "\u00b7",
                    CombinedModifier(
                        CollectionUtils.plus(
                            if (emptyModifier == emptyModifier) EmptyItemList.instance
                            else (emptyModifier as Any as CombinedModifier).elements,
                            padding
                        )
                    ),
                    style,
                    3580
                )
                Unit
            }
            // The branches from here to 13 forward the typed target and argument unchanged to a
            // serialization helper and return its result.
            10 -> ObjectSerializer.b(
                target as ObjectSerializer<*>,
                input as ClassSerialDescriptorBuilder
            )
            11 -> PluginGeneratedSerialDescriptorKt.a(
                target as SerialDescriptor,
                input as Int
            )
            12 -> TripleSerializer.a(
                target as TripleSerializer<*, *, *>,
                input as ClassSerialDescriptorBuilder
            )
            13 -> SerializersModuleCollector.a(
                target as KSerializer<*>,
                input as List<*>
            )
            // Reports an animation frame to a two-argument callback: the current value and the
            // velocity vector turned back into a value by the default converter.
            14 -> {
                val callback = target as BinaryFunction
                val converter = Converters.defaultConverter
                val progress = input as AnimationProgress
                callback.invoke(progress.currentValue.value, converter.fromVector.invoke(progress.velocityVector))
                Unit
            }
            15 -> {
                // Builds the draw result for a border around the node's outline
                val node = target as BorderNode
                // Produces the draw callback for a border. Depending on the outline type, it is
                // drawn from a cached mask image (path), a plain or path-based rounded rectangle
                // (rounded), or a rectangle (rect).
                val scope = input as CacheScope
                val width = node.width
                // A negative pixel width, or a size with a zero or negative smaller side, skips
                // every border branch and registers IndexedLambda(12) instead.
                if (scope.densityValue() * width >= 0.0f && SizeMath.minDimension(scope.cacheParams.size()) > 0.0f) {
                    val strokeWidthPx: Float
                    // A zero width means a hairline border of one pixel; any other width is
                    // converted to pixels and rounded up.
                    if (DpMath.isEqual(node.width, 0.0f)) {
                        strokeWidthPx = 1.0f
                    } else {
                        val currentWidth = node.width
                        strokeWidthPx = Math.ceil((scope.densityValue() * currentWidth).toDouble()).toFloat()
                    }
                    val minDimension = SizeMath.minDimension(scope.cacheParams.size())
                    val two = 2f
                    // The stroke is capped at half the smaller side, rounded up. Example: width 2
                    // at density 2.5 gives ceil(5.0) = 5; a size of 100x40 caps at ceil(20) = 20,
                    // so strokeWidth = 5 and halfStroke = 2.5.
                    val strokeWidth = Math.min(strokeWidthPx, Math.ceil((minDimension / two).toDouble()).toFloat())
                    val halfStroke = strokeWidth / two
                    // Two floats packed into one long, the first one in the high bits
                    val topLeft = (java.lang.Float.floatToRawIntBits(halfStroke).toLong() shl 32) or
                        (java.lang.Float.floatToRawIntBits(halfStroke).toLong() and 0xffffffffL)
                    // Width and height are unpacked from the high and low 32 bits of the packed
                    // size. In the 100x40 example, the inset border box is 95x35 and starts at
                    // (2.5, 2.5), so the stroke centreline runs inside the bounds.
                    val innerWidth = java.lang.Float.intBitsToFloat((scope.cacheParams.size() shr 32).toInt()) - strokeWidth
                    val innerHeight =
                        java.lang.Float.intBitsToFloat((scope.cacheParams.size() and 0xffffffffL).toInt()) - strokeWidth
                    val widthBits = java.lang.Float.floatToRawIntBits(innerWidth).toLong()
                    val borderSize =
                        (java.lang.Float.floatToRawIntBits(innerHeight).toLong() and 0xffffffffL) or (widthBits shl 32)
                    val doubleStroke = strokeWidth * two
                    // When two strokes are wider than the smaller side, the border covers the
                    // whole shape, so it is filled rather than stroked. In the example, 10 > 40 is
                    // false, so the border is stroked.
                    val fillArea = doubleStroke > SizeMath.minDimension(scope.cacheParams.size())
                    val outline =
                        node.shape.outlineFor(scope.cacheParams.size(), scope.cacheParams.layoutDirection, scope)
                    // A filled path border draws directly. A stroked path border is rendered once
                    // into an offscreen image that is cached on the node, and the draw step reuses
                    // it.
                    if (outline is PathOutline) {
                        val brush = node.brush
                        val path = outline.path
                        if (fillArea) {
                            scope.onDraw(PairSwitchLambda(outline, 13, brush))
                        } else {
                            val config: Int
                            val tint: TintFilter?
                            if (brush != null) {
                                val tintColor = Colors.withAlpha(brush.color, 1.0f)
                                tint = TintFilter(5, tintColor)
                                config = 1
                            } else {
                                tint = null
                                config = 0
                            }
                            val bounds = path.bounds()
                            val top = bounds.top
                            val left = bounds.left
                            // The cache and its path are created lazily and reused on later calls;
                            // reset clears the previous outline before the new one is built.
                            if (node.cache == null) {
                                node.cache = BorderCache()
                            }
                            val cache = node.cache!!
                            var borderPath = cache.path
                            if (borderPath == null) {
                                borderPath = Paths.create()
                                cache.path = borderPath
                            }
                            borderPath.reset()
                            val rectLeft = bounds.left
                            val rectBottom = bounds.bottom
                            val rectRight = bounds.right
                            val rectTop = bounds.top
                            // The bounds are checked for NaN before they reach the platform RectF,
                            // so an invalid outline fails with a clear message.
                            if (rectLeft.isNaN() || rectTop.isNaN() || rectRight.isNaN() || rectBottom.isNaN()) {
                                Paths.fail("Invalid rectangle, make sure no value is NaN")
                            }
                            if (borderPath.rect == null) {
                                borderPath.rect = RectF()
                            }
                            val rect = borderPath.rect!!
                            rect.set(rectLeft, rectTop, rectRight, rectBottom)
                            val androidPath = borderPath.path
                            val pathRect = borderPath.rect!!
                            androidPath.addRect(pathRect, Path.Direction.CCW)
                            // The path now holds the outline's bounding rectangle, wound
                            // counter-clockwise, combined with the outline path itself; this
                            // combined path is drawn after the stroke below.
                            borderPath.combine(borderPath, path, 0)
                            val imageRef = a0_2()
                            // The image size is the outline bounds rounded up to whole pixels and
                            // packed with width in the high bits. For example, bounds 0..99.2 by
                            // 0..39.6 give 100x40.
                            val imageSize =
                                (Math.ceil((bounds.right - left).toDouble()).toFloat().toInt().toLong() shl 32) or
                                    (Math.ceil((bounds.bottom - top).toDouble()).toFloat().toInt().toLong() and 0xffffffffL)
                            val borderCache = node.cache!!
                            val image = borderCache.image
                            val canvas = borderCache.canvas
                            val currentConfig = if (image != null) ImageConfig(image.config()) else null
                            val configMatches: Int
                            // A cached image whose config value is 0 counts as matching any
                            // requested config. Otherwise the requested config must equal the
                            // cached one, and a missing image never matches.
                            if (currentConfig == null || currentConfig.value != 0) {
                                val recheckedConfig = if (image != null) ImageConfig(image.config()) else null
                                configMatches = if (recheckedConfig == null || config != recheckedConfig.value) 0 else 1
                            } else {
                                configMatches = 1
                            }
                            // The cached image is reused only if it is large enough and has a fitting config
                            val drawImage: PixelImage
                            val drawCanvas: GraphicsCanvas
                            // The cached bitmap and canvas are reused only when both exist, both
                            // dimensions are at least the needed size and the config matches;
                            // otherwise a new image and a canvas over its bitmap replace them in
                            // the cache.
                            if (image != null && canvas != null &&
                                !((imageSize shr 32).toInt() > image.bitmap.width) &&
                                !((imageSize and 0xffffffffL).toInt() > image.bitmap.height) &&
                                configMatches != 0
                            ) {
                                drawImage = image
                                drawCanvas = canvas
                            } else {
                                drawImage = ShapeOutline.createImage(
                                    (imageSize shr 32).toInt(),
                                    (imageSize and 0xffffffffL).toInt(),
                                    config
                                )
                                borderCache.image = drawImage
                                drawCanvas = GraphicsCanvas()
                                drawCanvas.nativeCanvas = Canvas(drawImage.bitmap)
                                borderCache.canvas = drawCanvas
                            }
                            // The draw scope is also created once per cache. Its density,
                            // direction, canvas and size are swapped in here and restored after
                            // drawing, so other users of the scope see their old values.
                            var drawScope = borderCache.drawScope
                            if (drawScope == null) {
                                drawScope = DrawScopeImpl()
                                borderCache.drawScope = drawScope
                            }
                            val context = drawScope.context
                            val params = drawScope.params
                            val targetSize = IntSizes.toSize(imageSize)
                            val layoutDirection = scope.cacheParams.layoutDirection
                            val previousDensity = params.density
                            val drawer: Drawer = drawScope
                            val previousDirection = params.layoutDirection
                            val previousCanvas = params.canvas
                            val previousSize = params.size
                            params.density = scope
                            params.layoutDirection = layoutDirection
                            params.canvas = drawCanvas
                            params.size = targetSize
                            // The whole image area is painted black first, so each call starts
                            // from a fully drawn image even when the bitmap is reused from an
                            // earlier, different outline.
                            drawCanvas.save()
                            Drawer.drawRectWithDefaults(drawer, Colors.black, targetSize, 0.0f, null, 58)
                            // Drawing is shifted by minus the bounds' top-left so that the outline
                            // lands at the image's origin; the finally block below shifts back
                            // even if drawing throws.
                            val offsetX = -left
                            val offsetY = -top
                            (context.transform as androidx.lifecycle.b_2).y(offsetX, offsetY)
                            try {
                                // The outline is stroked at twice the stroke width, because only
                                // the part of a centred stroke on one side of the outline is meant
                                // to remain visible.
                                Drawer.drawPathWithDefaults(
                                    drawer,
                                    outline.path,
                                    brush,
                                    0.0f,
                                    StrokeStyle(doubleStroke, 0.0f, 0, 0, 30),
                                    52
                                )
                                val drawWidth = java.lang.Float.intBitsToFloat((drawer.size() shr 32).toInt())
                                val one = 1f
                                // The scale factors grow the drawing by one pixel in each
                                // direction about the centre. For a 100-pixel width the factor is
                                // 101/100 = 1.01, so the combined path slightly overlaps the
                                // edges.
                                val scaleX =
                                    (drawWidth + one) / java.lang.Float.intBitsToFloat((drawer.size() shr 32).toInt())
                                val scaleY =
                                    (java.lang.Float.intBitsToFloat((drawer.size() and 0xffffffffL).toInt()) + one) /
                                        java.lang.Float.intBitsToFloat((drawer.size() and 0xffffffffL).toInt())
                                val center = drawer.center()
                                val savedSize = context.currentSize()
                                // The canvas save and size capture are undone in the finally
                                // block, so the scale applies only to the combined-path draw.
                                context.canvas().save()
                                try {
                                    (context.transform as androidx.lifecycle.b_2).x(scaleX, scaleY, center)
                                    Drawer.drawPathWithDefaults(drawer, borderPath, brush, 0.0f, null, 28)
                                } finally {
                                    context.canvas().restore()
                                    context.updateSize(savedSize)
                                }
                            } finally {
                                (context.transform as androidx.lifecycle.b_2).y(-offsetX, -offsetY)
                            }
                            // Restoring the canvas before the params matches the save made before
                            // drawing started.
                            drawCanvas.restore()
                            params.density = previousDensity
                            params.layoutDirection = previousDirection
                            params.canvas = previousCanvas
                            params.size = previousSize
                            // The bitmap is prepared for drawing, then stored in the reference
                            // object that the draw callback receives, together with the bounds,
                            // the pixel size and the optional tint.
                            drawImage.bitmap.prepareToDraw()
                            imageRef.d = drawImage
                            scope.onDraw(PathBorderDraw(bounds, imageRef, imageSize, tint))
                        }
                    } else if (outline is RoundedOutline) {
                        val brush = node.brush
                        val rounded = outline.roundedBounds
                        // A rounded rectangle that passes the simple check is drawn with its
                        // top-left radius as the radius for all corners, using the stroke, offset
                        // and inset size computed above.
                        if (UiHelpers.isSimpleRoundRect(rounded)) {
                            val cornerRadius = rounded.topLeftRadius
                            val stroke = StrokeStyle(strokeWidth, 0.0f, 0, 0, 30)
                            scope.onDraw(
                                RoundedBorderDraw(
                                    fillArea,
                                    brush,
                                    cornerRadius,
                                    halfStroke,
                                    strokeWidth,
                                    topLeft,
                                    borderSize,
                                    stroke
                                )
                            )
                        } else {
                            // Other rounded shapes build a path in the node's reusable cache: the
                            // outer rounded bounds first, then a hole cut by an inner path unless
                            // the border is filled.
                            if (node.cache == null) {
                                node.cache = BorderCache()
                            }
                            val cache = node.cache!!
                            var borderPath = cache.path
                            if (borderPath == null) {
                                borderPath = Paths.create()
                                cache.path = borderPath
                            }
                            borderPath.reset()
                            GraphicsPath.addRoundedBounds(borderPath, rounded)
                            if (!fillArea) {
                                val innerPath = Paths.create()
                                // The inner shape is inset by strokeWidth on every side, and each
                                // corner radius is shrunk by the stroke width. In the 100x40
                                // example with a stroke of 5, the inner box spans 5..95 by 5..35.
                                val innerRight = rounded.width() - strokeWidth
                                val innerBottom = rounded.height() - strokeWidth
                                val topLeftRadius = CornerMath.shrinkCorner(rounded.topLeftRadius, strokeWidth)
                                val topRightRadius = CornerMath.shrinkCorner(rounded.topRightRadius, strokeWidth)
                                val bottomLeftRadius = CornerMath.shrinkCorner(rounded.bottomLeftRadius, strokeWidth)
                                val bottomRightRadius = CornerMath.shrinkCorner(rounded.bottomRightRadius, strokeWidth)
                                GraphicsPath.addRoundedBounds(
                                    innerPath,
                                    RoundedBounds(
                                        strokeWidth,
                                        strokeWidth,
                                        innerRight,
                                        innerBottom,
                                        topLeftRadius,
                                        topRightRadius,
                                        bottomRightRadius,
                                        bottomLeftRadius
                                    )
                                )
                                borderPath.combine(borderPath, innerPath, 0)
                            }
                            // The same cached path object is handed to the draw callback, so it is
                            // reset and refilled on the next run of this branch.
                            scope.onDraw(PairSwitchLambda(borderPath, 12, brush))
                        }
                    } else {
                        // Only path, rounded and rectangle outlines are handled; any other outline
                        // type throws.
                        if (outline !is RectOutline) {
                            throw UnmatchedBranchException()
                        }
                        val brush = node.brush
                        // A filled rectangle covers the whole size from the origin. A stroked one
                        // uses the half-stroke offset and the inset size, so the stroke stays
                        // inside the bounds.
                        val rectTopLeft = if (fillArea) 0L else topLeft
                        val rectSize = if (fillArea) scope.cacheParams.size() else borderSize
                        val style = if (fillArea) FillStyle.instance else StrokeStyle(strokeWidth, 0.0f, 0, 0, 30)
                        scope.onDraw(RectBorderDraw(brush, rectTopLeft, rectSize, style))
                    }
                } else {
                    scope.onDraw(IndexedLambda(12))
                }
            }
            // The click action runs only while the node is enabled; otherwise the call is a no-op.
            16 -> {
                val node = target as ClickHandlerNode
                if (node.enabled) {
                    node.onClick.invoke()
                }
                Unit
            }
            17 -> {
                // Stores the database on the holder, replacing any earlier value.
                val holder = target as DatabaseHolder
                val database = input as SqlDatabase
                holder.database = database
                Unit
            }
            // Adjusts a packed 2D offset for the handler's axis and reversed flag, then wraps the
            // result as a new offset.
            18 -> {
                val logic = target as ScrollHandler
                val offset = input as PointOffset
                val adjusted = logic.applyDirection(logic.axis, offset.packed, logic.reversed)
                PointOffset(adjusted)
            }
            // With no registry, every value is treated as saveable.
            19 -> {
                ((target as SaveableRegistryHolder).registry?.canBeSaved(input) ?: true)
            }
            // Records a read for the scope that is active while observing. Both the current scopes
            // and the current scope must be non-null, or the forced unwraps throw.
            20 -> {
                val observer = target as StateObserver
                synchronized(observer.lock) {
                    val scopes = observer.currentScopes!!
                    val scope = scopes.currentScope!!
                    val token = scopes.currentToken
                    var reads = scopes.currentScopeReads
                    // The read map for the current scope is created on first read and registered
                    // in scopeToValues once; later reads in the same scope reuse it.
                    if (reads == null) {
                        reads = ReadCountMap()
                        scopes.currentScopeReads = reads
                        scopes.scopeToValues.put(scope, reads)
                    }
                    scopes.recordRead(input, token, scope, reads)
                }
                Unit
            }
            // Performs a drag scroll. The argument is negated into the scroll delta, the delta is
            // applied to the layout when it reaches at least a pixel, and the branch returns the
            // negated amount that was actually consumed.
            21 -> {
                val state = target as LazyScrollState
                var delta = -(input as Float)
                var consumed = 0.0f
                // Only scroll when the layout can move in the requested direction
                if ((!(delta < 0.0f) || state.canScrollForward()) && (!(delta > 0.0f) || state.canScrollBackward())) {
                    // Each drag step must start with less than half a pixel of pending scroll; a
                    // larger leftover means a previous step did not settle.
                    if (!(Math.abs(state.pendingScrollDelta) <= 0.5f)) {
                        Assertions.fail("entered drag with non-zero pending scroll")
                    }
                    state.hasScrolled = true
                    // Sub-pixel amounts build up in pendingScrollDelta. For example, pending 0.2
                    // plus delta -0.3 gives -0.1, which stays pending; the step still reports the
                    // full 0.3 as consumed.
                    state.pendingScrollDelta += delta
                    if (Math.abs(state.pendingScrollDelta) > 0.5f) {
                        val pending = state.pendingScrollDelta
                        // The accumulated delta is rounded to whole pixels and tried as a fast
                        // offset of the current measured layout, without a full remeasure.
                        val pixels = Math.round(pending)
                        var layout = (state.layoutState.value as MeasuredLayout)
                            .copyWithOffset(pixels, !state.lookaheadOccurred)
                        if (layout != null) {
                            val approach = state.approachLayout
                            // When an approach layout exists it must shift by the same pixels; if
                            // that fails, the main shifted layout is dropped too, so the two never
                            // disagree.
                            if (approach != null) {
                                val approachCopy = approach.copyWithOffset(pixels, true)
                                if (approachCopy != null) {
                                    state.approachLayout = approachCopy
                                } else {
                                    layout = null
                                }
                            }
                        }
                        // On success, the shifted layout is applied, the invalidation state is
                        // written so readers update, and prefetch is told how much the pending
                        // delta changed.
                        if (layout != null) {
                            state.applyMeasureResult(layout, state.lookaheadOccurred, true)
                            state.scrollInvalidation.value = Unit
                            state.notifyPrefetch(pending - state.pendingScrollDelta, layout)
                        } else {
                            // When no shifted layout is available, a full remeasure is forced if
                            // one can be requested, and prefetch runs against the current layout.
                            val remeasurement = state.remeasurement
                            if (remeasurement != null) {
                                remeasurement.forceRemeasure()
                            }
                            state.notifyPrefetch(pending - state.pendingScrollDelta, state.currentLayout())
                        }
                    }
                    // Any leftover pending scroll above half a pixel counts as not consumed. For
                    // example, input 10 gives delta -10; if -3 remains, delta becomes -7 and the
                    // branch returns 7.
                    if (!(Math.abs(state.pendingScrollDelta) <= 0.5f)) {
                        delta -= state.pendingScrollDelta
                        state.pendingScrollDelta = 0.0f
                    }
                    // When scrolling is not possible in the requested direction, consumed stays 0
                    // and the branch returns -0.0, reporting that nothing was consumed.
                    consumed = delta
                }
                -consumed
            }
            // This branch and the next wrap the controller in a disposal action; only the action
            // code (1 here, 3 for the grid) differs.
            22 -> {
                val controller = target as ListController
                DisposeAction(1, controller)
            }
            23 -> {
                val controller = target as GridController
                DisposeAction(3, controller)
            }
            // A null registry accepts every value as saveable.
            24 -> {
                (target as ValueRegistry?)?.canBeSaved(input) ?: true
            }
            // Turns a scroll distance into a page jump by dividing by the page size with spacing;
            // a zero size gives no jump.
            25 -> {
                val handler = target as PagerScrollHandler
                val delta = input as Float
                val pagerState = handler.pagerState
                // For example, delta 230 with a page size of 100 gives 2.3, which rounds to 2;
                // from page 4 the target becomes page 6, after coercePage keeps it within its
                // bounds.
                val pageOffset = MathUtils.roundToInt(
                    if (pagerState.pageSizeWithSpacing() != 0) delta / pagerState.pageSizeWithSpacing() else 0.0f
                )
                val page = pagerState.coercePage((pagerState.scrollPosition.currentPageState as IntState).intValue() + pageOffset)
                pagerState.scrollTarget.update(page)
                Unit
            }
            else -> {
                (target as IntState).updateIntValue(input as Int)
                // Every selector outside 0 to 25, including negative ones, lands here and writes
                // the integer argument into the target's state.
                Unit
            }
        }
}
