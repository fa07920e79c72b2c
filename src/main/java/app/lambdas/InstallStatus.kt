/*
 * Implements a family of two-argument callbacks chosen by an integer code. Some branches flatten
 * text styles, link styles, tagged items, line heights, pager and list positions, and state
 * holders into lists or maps for saved state. Others fold over context elements to count, collect,
 * print or merge them, and the remaining branches are composable bodies that draw a padded item or
 * a rounded remove or add icon. Most branches cast their arguments to fixed types, so a code
 * paired with the wrong arguments throws ClassCastException.
 */
package app.lambdas

import app.function.BinaryFunction
import collection.ScatterMap
import common.Common
import coroutinecontext.CombinedContext
import coroutinecontext.Context
import coroutinecontext.Element
import coroutinecontext.EmptyContext
import coroutinecontext.Interceptor
import coroutinecontext.InterceptorKey
import graphics.Color
import graphics.SolidBrush
import layout.Padding
import lazy.ListState
import material.IconView
import pager.PagerState
import pager.PagerStateHolder
import runtime.ColorProvider
import runtime.Composer
import runtime.FloatProvider
import saveable.Registry
import saveable.SaverScope
import saveable.StateHolder
import state.ByteHolder
import style.Decoration
import style.LineAlignment
import style.LineHeight
import threadcontext.ThreadElement
import threadcontext.ThreadState
import ui.Modifier
import unit.LayoutDirection
import unit.TextUnit
import util.Lists
import vector.Close
import vector.HorizontalTo
import vector.MoveTo
import vector.PathBuilder
import vector.RelativeCurveTo
import vector.RelativeHorizontalTo
import vector.RelativeReflectiveCurveTo
import vector.VectorBuilder
import java.util.ArrayList

// Several two-argument lambdas share this class; [kind] selects which one runs.
class InstallStatus(@JvmField val kind: Int) : BinaryFunction<Any?, Any?, Any?> {
  /**
   * Any code not matched by an explicit branch, including negative ones, falls to the else branch
   * and draws the add icon.
   */
  override fun invoke(o: Any?, o1: Any?): Any? {
    when (kind) {
      0 -> {
        // The restorer depends on the slot order: index 5 always holds -1, and index 6 stores
        // featureSettings as is, without a saver.
        val os = arrayOfNulls<Any>(14)
        val scope = o as SaverScope
        val style = o1 as TextStyleSpan
        val colorSaver = Savers.colorSaver
        os[0] = Savers.save(Color(style.foreground.color()), colorSaver, scope)
        val textUnitSaver = Savers.textUnitSaver
        os[1] = Savers.save(TextUnit(style.fontSize), textUnitSaver, scope)
        os[2] = Savers.save(style.fontWeight, Savers.fontWeightSaver, scope)
        os[3] = Savers.save(style.fontStyle, Savers.fontStyleSaver, scope)
        os[4] = Savers.save(style.fontSynthesis, Savers.fontSynthesisSaver, scope)
        os[5] = -1
        os[6] = style.featureSettings
        os[7] = Savers.save(TextUnit(style.letterSpacing), textUnitSaver, scope)
        os[8] = Savers.save(style.baselineShift, Savers.baselineShiftSaver, scope)
        os[9] = Savers.save(style.geometricTransform, Savers.geometricTransformSaver, scope)
        os[10] = Savers.save(style.localeList, Savers.localeListSaver, scope)
        os[11] = Savers.save(Color(style.background), colorSaver, scope)
        os[12] = Savers.save(style.decoration, Savers.decorationSaver, scope)
        os[13] = Savers.save(style.shadow, Savers.shadowSaver, scope)
        return Common.toList(os)
      }
      // Saves the four link states in the fixed order normal, focused, hovered, pressed, all
      // through the same span-style saver.
      1 -> {
        val os = arrayOfNulls<Any>(4)
        val scope = o as SaverScope
        val styles = o1 as LinkStyles
        val spanStyleSaver = Savers.spanStyleSaver
        os[0] = Savers.save(styles.style, spanStyleSaver, scope)
        os[1] = Savers.save(styles.focusedStyle, spanStyleSaver, scope)
        os[2] = Savers.save(styles.hoveredStyle, spanStyleSaver, scope)
        os[3] = Savers.save(styles.pressedStyle, spanStyleSaver, scope)
        return Common.toList(os)
      }
      2 -> {
        val os = arrayOfNulls<Any>(2)
        val scope = o as SaverScope
        val tagged = o1 as TaggedItem
        // The item is stored raw, while its type is wrapped in ItemType so that the item-type
        // saver can handle it.
        os[0] = tagged.item
        os[1] = Savers.save(ItemType(tagged.type), ValueSavers.itemTypeSaver, scope)
        return Common.toList(os)
      }
      // Branches 3, 4 and 6 unwrap a value class to its plain stored value.
      3 -> return (o1 as ItemType).value
      4 -> return (o1 as Decoration).mask
      5 -> {
        val os = arrayOfNulls<Any>(2)
        val scope = o as SaverScope
        val lineHeight = o1 as LineHeight
        os[0] = Savers.save(LineAlignment(lineHeight.alignment), ValueSavers.lineAlignmentSaver, scope)
        // Only the alignment goes through a saver; trim is stored unchanged.
        os[1] = lineHeight.trim
        return Common.toList(os)
      }
      6 -> return (o1 as LineAlignment).value
      // Counts thread elements during a fold; other elements pass the accumulator through. A
      // non-Int accumulator counts as 1, so it becomes 2. An accumulator of 0 is replaced by the
      // element itself, and an accumulator of 3 becomes 4.
      7 -> {
        val element = o1 as Element
        var result = o
        if (element is ThreadElement) {
          val count = o as? Int
          val intValue = count ?: 1
          result = if (intValue == 0) element else intValue + 1
        }
        return result
      }
      8 -> {
        // Returns the first thread element seen: it keeps a non-null current value, otherwise
        // takes o1 if it is a thread element, otherwise null.
        val current = o as ThreadElement?
        return current ?: (o1 as? ThreadElement)
      }
      // For each thread element, stores the value returned by updateState and the element itself
      // at the same index, then advances the index. The values and elements arrays therefore need
      // a slot for every thread element folded.
      9 -> {
        val state = o as ThreadState
        val element = o1 as Element
        if (element is ThreadElement) {
          val value = element.updateState(state.context)
          val values = state.values
          val index = state.index
          values[index] = value
          val elements = state.elements
          state.index = index + 1
          elements[index] = element
        }
        return state
      }
      // Saves the current page, the page offset and the page count, in that order, from the
      // holder's pager state.
      10 -> {
        val os = arrayOfNulls<Any>(3)
        val holder = o1 as PagerStateHolder
        os[0] = (holder.state.scrollPosition.currentPage as ColorProvider).getIntValue()
        val pagerState = holder.state
        os[1] = (pagerState.scrollPosition.pageOffset as FloatProvider).getFloatValue()
        os[2] = pagerState.pageCount()
        return Lists.listOf(os)
      }
      11 -> {
        val os = arrayOfNulls<Any>(3)
        val pagerState = o1 as PagerState
        os[0] = (pagerState.scrollPosition.currentPage as ColorProvider).getIntValue()
        // Unlike branch 10, this branch clamps the offset, so 0.7 is saved as 0.5 and -0.9 as
        // -0.5.
        os[1] = (pagerState.scrollPosition.pageOffset as FloatProvider).getFloatValue().coerceIn(-0.5F, 0.5F)
        os[2] = pagerState.pageCount()
        return Lists.listOf(os)
      }
      12 -> {
        // Joins elements with commas; an empty accumulator starts the text, so folding A then B
        // gives "A" and then "A, B".
        val acc = o as String
        val element = o1 as Element
        return if (acc.length == 0) element.toString() else acc + ", " + element
      }
      // Adds an element to a context. Any element with the same key is removed first. If an
      // interceptor remains, it is pulled out and made the first argument of the outermost
      // CombinedContext. If nothing is left after the removal, the element alone is the result.
      13 -> {
        val acc = o as Context
        val element = o1 as Element
        var result: Context = element
        val removed = acc.minusKey(element.key)
        val empty = EmptyContext.instance
        if (removed !== empty) {
          val interceptorKey = InterceptorKey.instance
          val interceptor = removed.get(interceptorKey) as Interceptor?
          if (interceptor == null) {
            result = CombinedContext(element, removed)
          } else {
            val left = removed.minusKey(interceptorKey)
            if (left === empty) {
              result = CombinedContext(interceptor, result)
            } else {
              result = CombinedContext(interceptor, CombinedContext(element, left))
            }
          }
        }
        return result
      }
      14 -> {
        val holder = o1 as StateHolder
        val savedStates = holder.savedStates
        val registries: ScatterMap = holder.registries
        val keys = registries.keys
        val values = registries.values
        val metadata = registries.metadata
        val lastIndex = metadata.size - 2
        // Walks the occupied slots of the registry map, storing each non-empty saved state.
        if (lastIndex >= 0) {
          var i = 0
          while (true) {
            var slot = metadata[i]
            // The test is true when at least one of the eight control bytes in this word has its
            // top bit clear or its lowest bit set, so words with no such byte are skipped.
            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
              // Gives 8 for every word before the last. On the last word, i - lastIndex is 0, its
              // inverse is -1, and -1 ushr 31 is 1, so only 7 bytes are read.
              val count = 8 - ((i - lastIndex).inv() ushr 31)
              for (j in 0 until count) {
                // A control byte below 128 marks an occupied slot.
                if ((0xffL and slot) < 128L) {
                  // Each word covers eight slots, so word 2, byte 3 maps to slot 19.
                  val index = (i shl 3) + j
                  val key = keys[index]
                  val map = (values[index] as Registry).performSave()
                  // An empty save removes the stale entry instead of storing an empty map.
                  if (map.isEmpty()) {
                    savedStates.remove(key)
                  } else {
                    savedStates.put(key, map)
                  }
                }
                // Shifts the next slot's control byte into the low eight bits.
                slot = slot shr 8
              }
              if (count != 8) {
                // Only the shortened last word has a count below 8, so this exits after it.
                break
              }
            }
            if (i == lastIndex) {
              break
            }
            i++
          }
        }
        // Returns null instead of an empty map.
        return if (savedStates.isEmpty()) null else savedStates
      }
      // Returns the second argument unchanged.
      15 -> return o1
      16 -> {
        val size = o as Int
        // For left-to-right the factor is 1 + -1 = 0, so the result is 0; otherwise it is 1 + 1 =
        // 2. So a size of 40 gives 0 for Ltr and 40 for any other direction.
        return Math.round((1 + (if ((o1 as LayoutDirection) != LayoutDirection.Ltr) -1.0F * -1 else -1.0F)) * (size / 2.0F))
      }
      17 -> {
        val listState = o1 as ListState
        // Saves the list's scroll index and then its offset.
        val integers = arrayOf(
          (listState.scrollPosition.index as ColorProvider).getIntValue(),
          (listState.scrollPosition.offset as ColorProvider).getIntValue(),
        )
        return Lists.listOf(integers)
      }
      18 -> {
        val map = (o1 as ByteHolder).save()
        // Returns null instead of an empty map.
        return if (map.isEmpty()) null else map
      }
      19 -> {
        val composer = o as Composer
        val changed = o1 as Int
        // The body runs only when shouldExecute allows it for the low bit of changed and for
        // whether the low two bits differ from 2. Otherwise the composer skips to the end of the
        // group.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          Widgets.composeItem(Padding.padding(Modifier.empty, 4, 0.0F, 13), null, null, null, null, null, composer, 6)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      // Branch 20 returns its first argument as a Boolean. Branches 21 and 22 both return the
      // context plus the element.
      20 -> return o as Boolean
      21 -> return (o as Context).plus(o1 as Element)
      22 -> return (o as Context).plus(o1 as Element)
      23 -> {
        val composer = o as Composer
        val changed = o1 as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var icon = Widgets.removeIcon
          // Builds the icon once and caches it in Widgets.removeIcon, so later compositions reuse
          // the same vector. The path traces a bar from y 11 to 13 between x 6 and 18, with round
          // caps reaching x 5 and x 19.
          if (icon == null) {
            val builder = VectorBuilder("Rounded.Remove", false)
            val brush = SolidBrush(Color.black)
            val nodes = ArrayList<Any>(32)
            nodes.add(MoveTo(18.0F, 13.0F))
            nodes.add(HorizontalTo(6.0F))
            nodes.add(RelativeCurveTo(-0.55F, 0.0F, -1.0F, -0.45F, -1.0F, -1.0F))
            nodes.add(RelativeReflectiveCurveTo(0.45F, -1.0F, 1.0F, -1.0F))
            nodes.add(RelativeHorizontalTo(12.0F))
            nodes.add(RelativeCurveTo(0.55F, 0.0F, 1.0F, 0.45F, 1.0F, 1.0F))
            nodes.add(RelativeReflectiveCurveTo(-0.45F, 1.0F, -1.0F, 1.0F))
            nodes.add(Close.instance)
            VectorBuilder.addPath(builder, nodes, brush)
            icon = builder.build()
            Widgets.removeIcon = icon
          }
          IconView.draw(icon, null, null, 0L, composer, 48, 12)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      else -> {
        val composer = o as Composer
        val changed = o1 as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var icon = Common.addIcon
          // Builds the icon once and caches it in Common.addIcon. The path traces a plus sign
          // centred at (12, 12): each arm is 2 units wide, and the arms span 5 to 19 on both axes,
          // with round ends.
          if (icon == null) {
            val builder = VectorBuilder("Rounded.Add", false)
            val brush = SolidBrush(Color.black)
            val path = PathBuilder()
            path.moveTo(18.0F, 13.0F)
            path.horizontalLineToRelative(-5.0F)
            path.verticalLineToRelative(5.0F)
            path.curveToRelative(0.0F, 0.55F, -0.45F, 1.0F, -1.0F, 1.0F)
            path.reflectiveCurveToRelative(-1.0F, -0.45F, -1.0F, -1.0F)
            path.verticalLineToRelative(-5.0F)
            path.horizontalLineTo(6.0F)
            path.curveToRelative(-0.55F, 0.0F, -1.0F, -0.45F, -1.0F, -1.0F)
            path.reflectiveCurveToRelative(0.45F, -1.0F, 1.0F, -1.0F)
            path.horizontalLineToRelative(5.0F)
            path.verticalLineTo(6.0F)
            path.curveToRelative(0.0F, -0.55F, 0.45F, -1.0F, 1.0F, -1.0F)
            path.reflectiveCurveToRelative(1.0F, 0.45F, 1.0F, 1.0F)
            path.verticalLineToRelative(5.0F)
            path.horizontalLineToRelative(5.0F)
            path.curveToRelative(0.55F, 0.0F, 1.0F, 0.45F, 1.0F, 1.0F)
            path.reflectiveCurveToRelative(-0.45F, 1.0F, -1.0F, 1.0F)
            path.close()
            VectorBuilder.addPath(builder, path.nodes, brush)
            icon = builder.build()
            Common.addIcon = icon
          }
          IconView.draw(icon, null, null, 0L, composer, 48, 12)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
    }
  }
}
