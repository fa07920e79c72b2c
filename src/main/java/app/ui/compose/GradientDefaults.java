/*
 * Supplies the default chip padding and builds a two-stop gradient brush. Each color stop is
 * either given by the caller or derived from the theme. The layout direction is read from the
 * composition and passed into the brush.
 */
package app.ui.compose;

import androidx.wear.compose.material.MaterialTheme;
import collections.ArrayUtils;
import graphics.LongParser;
import graphics.LongValue;
import layout.PaddingValues;
import paint.GradientBrush;
import platform.LocalLayoutDirection;
import runtime.Composer;
import unit.LayoutDirection;

public abstract class GradientDefaults {
    /**
     * Twelve units on every side.
     */
    public static final PaddingValues defaultPadding = new PaddingValues(12, 12, 12, 12);

    public static GradientBrush gradientBrush(final long gradientStart, final long gradientEnd, final Composer $composer, final int $changed) {
        final long startColor;
        // Bit 1 selects a derived start color: theme field a at 0.3 alpha, composited over theme
        // field e.
        if (($changed & 1) != 0) {
            startColor = LongParser.compositeOver(LongValue.withAlpha(MaterialTheme.a($composer).a, 0.3F), MaterialTheme.a($composer).e);
        } else {
            startColor = gradientStart;
        }
        final long endColor;
        // Bit 2 selects a derived end color: theme field l at 0.2 alpha, composited over theme
        // field e.
        if (($changed & 2) != 0) {
            endColor = LongParser.compositeOver(LongValue.withAlpha(MaterialTheme.a($composer).l, 0.2F), MaterialTheme.a($composer).e);
        } else {
            endColor = gradientEnd;
        }
        // True only for left-to-right, and the brush value receives it together with the two color
        // stops.
        final boolean isLtr = ((LayoutDirection) $composer.consume(LocalLayoutDirection.local)) == LayoutDirection.Ltr;
        return new GradientBrush(new GradientBrushValue(ArrayUtils.listOf(new LongValue[]{new LongValue(startColor), new LongValue(endColor)}), isLtr));
    }
}
