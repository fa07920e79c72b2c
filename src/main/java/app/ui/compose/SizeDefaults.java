/*
 * Holds fixed size constants and a default RangeValue built from 0.4 and 0.2.
 */
package app.ui.compose;

import app.anim.RangeValue;

public abstract class SizeDefaults {
    public static final float bulletSize = 3.0f;
    public static final float smallIconSize = 40.0f;
    public static final float defaultPaddingStart = 24.0f;
    public static final RangeValue defaultRange = new RangeValue(0.4F, 0.2F);
}
