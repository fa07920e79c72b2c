/*
 * Emits Controls.iconSlot with the captured enabled flag. Mode 0 passes WifiScreenKt.wifiLambda24
 * as content and any other mode passes WifiScreenKt.wifiLambdaAlt. Both first go through the same
 * composer skip check on the changed flags.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.settings.WifiScreenKt;
import controls.Controls;
import runtime.Composer;

public final class ConditionalIconComposable implements BinaryFunction {
    public final int mode;
    public final boolean enabled;

    public ConditionalIconComposable(final int mode, final boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        switch (mode) {
            case 0: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                // The binary masks equal 1 and 3. Example: $changed = 2 passes 0 and false, which
                // permits skipping; 3 passes 1 and true.
                if ($composer.shouldExecute(0b00000001 & $changed, (0b00000011 & $changed) != 2)) {
                    // Zero is passed as the icon slot's changed flags.
                    Controls.iconSlot(enabled, WifiScreenKt.wifiLambda24, $composer, 0);
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                if ($composer.shouldExecute(0b00000001 & $changed, (0b00000011 & $changed) != 2)) {
                    Controls.iconSlot(enabled, WifiScreenKt.wifiLambdaAlt, $composer, 0);
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
