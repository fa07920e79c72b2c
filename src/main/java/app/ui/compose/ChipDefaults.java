/*
 * Holds chip padding and height defaults and builds a ChipColors set for a given container color.
 * contentColorFor derives the content color with ColorUtils.contentColorOf. It makes each disabled
 * variant by applying alpha 0.38 through LongValue.withAlpha. The static initializer fixes the
 * padding values and checks that its start, end and zero paddings are non-negative.
 */
package app.ui.compose;

import app.checks.Requirements;
import app.graphics.LongParser;
import app.graphics.LongValue;
import app.layout.PaddingValues;
import app.paint.ColorSpec;
import app.runtime.CompositionLocal;
import app.runtime.RecordValue;

public abstract class ChipDefaults {
    public static final PaddingValues defaultPadding;
    public static final float minHeight;
    public static final float verticalPadding;

    public static ChipColors contentColorFor(long color, RecordValue composer) {
        long contentColor = ColorUtils.contentColorOf(color, composer);
        CompositionLocal colorLocal = ColorLocals.currentColor;
        LongParser.parse(((LongValue) composer.consume(colorLocal)).value);
        // The disabled container is the same color at alpha 0.38. The disabled content, leading
        // and trailing colors below apply 0.38 to the derived content color instead.
        long disabledColor = LongValue.withAlpha(color, 0.38F);
        long disabledContent;
        if ((240 & 32) != 0) {
            LongParser.parse(((LongValue) composer.consume(colorLocal)).value);
            disabledContent = LongValue.withAlpha(contentColor, 0.38F);
        } else {
            disabledContent = 0L;
        }
        long disabledLeading;
        if ((240 & 64) != 0) {
            LongParser.parse(((LongValue) composer.consume(colorLocal)).value);
            disabledLeading = LongValue.withAlpha(contentColor, 0.38F);
        } else {
            disabledLeading = 0L;
        }
        long disabledTrailing;
        if ((240 & 128) != 0) {
            LongParser.parse(((LongValue) composer.consume(colorLocal)).value);
            disabledTrailing = LongValue.withAlpha(contentColor, 0.38F);
        } else {
            disabledTrailing = 0L;
        }
        // Argument order is the container, then the same content color three times for content,
        // leading and trailing, then the disabled container and the three disabled content colors.
        return new ChipColors(new ColorSpec(color), contentColor, contentColor, contentColor, new ColorSpec(disabledColor), disabledContent, disabledLeading, disabledTrailing);
    }

    static {
        float horizontal = 14;
        float vertical = 6;
        // Uses 14 on the left and right and 6 on the top and bottom; verticalPadding reuses the 6.
        defaultPadding = new PaddingValues(horizontal, vertical, horizontal, vertical);
        float start = 12;
        float zero = 0;
        if (!(start >= 0.0F & zero >= 0.0F)) {
            // Requirements.fail runs only if either value is negative. With 12 and 0 the check
            // passes, as the second check below does with 0 and 8.
            Requirements.fail("Padding must be non-negative");
        }
        minHeight = 52;
        float end = 8;
        if (!(zero >= 0.0F & end >= 0.0F)) {
            Requirements.fail("Padding must be non-negative");
        }
        verticalPadding = vertical;
    }
}
