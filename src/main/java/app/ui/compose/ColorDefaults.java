/*
 * Builds a ButtonColors value from explicit colors, filling in defaults for each argument whose
 * bit is set in $default. The content color comes from contentColorFor on the container, and the
 * disabled variants are the container or content color at 0.38 alpha.
 */
package app.ui.compose;

import graphics.LongParser;
import graphics.LongValue;
import runtime.Composer;
import runtime.CompositionLocal;

public abstract class ColorDefaults {
    public static final float minHeight = 52;
    public static final float maxHeight = 60;

    public static ButtonColors colors(final long containerColor, final long contentColor, final long disabledContainerColor, final Composer $composer, final int $changed, final int $default) {
        // Bit 2 of $default marks the content color as omitted. It is then derived from the
        // container color through contentColorFor.
        final long resolvedContentColor = ($default & 2) != 0 ? ColorUtilsKt.contentColorFor(containerColor, $composer) : contentColor;
        final CompositionLocal contentColorLocal = ContentColorLocal.local;
        LongParser.colorAlpha(((LongValue) $composer.consume(contentColorLocal)).value);
        // The alpha applied to both derived disabled colors.
        final float ContentAlpha_disabled = 0.38F;
        // Bit 4 set means no disabled container color was passed: the container color at 0.38 alpha.
        final long resolvedDisabledContainerColor = ($default & 4) != 0 ? LongValue.withAlpha(containerColor, ContentAlpha_disabled) : disabledContainerColor;
        final long disabledContentColor;
        // Bit 8 marks the disabled content color as omitted. It is then the resolved content color
        // at 0.38 alpha. Example: $default = 14 derives the content color, the disabled container
        // color and the disabled content color.
        if (($default & 8) != 0) {
            LongParser.colorAlpha(((LongValue) $composer.consume(contentColorLocal)).value);
            disabledContentColor = LongValue.withAlpha(resolvedContentColor, ContentAlpha_disabled);
        } else {
            disabledContentColor = disabledContainerColor;
        }

        // Arguments go in the order container, content, disabled container, disabled content.
        return new ButtonColors(containerColor, resolvedContentColor, resolvedDisabledContainerColor, disabledContentColor);
    }
}
