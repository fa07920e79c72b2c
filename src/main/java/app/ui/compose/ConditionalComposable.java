/*
 * Runs the stored content lambda with the composer when the changed flags do not permit skipping.
 * Otherwise it skips to the group end. The first argument is ignored, and both arms of the switch
 * take identical steps.
 */
package app.ui.compose;

import app.function.TernaryFunction;
import lambda.ComposableLambda;
import runtime.Composer;

public final class ConditionalComposable implements TernaryFunction {
    /**
     * Selects an arm in invoke, but both arms do the same thing.
     */
    public final int mode;
    public final ComposableLambda content;

    public ConditionalComposable(final ComposableLambda content, final int mode) {
        this.mode = mode;
        this.content = content;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2, final Object param3) {
        switch (mode) {
            case 0: {
                final Composer $composer = (Composer) param2;
                final int $changed = ((Number) param3).intValue();
                // Mask 0x11 tests bits 0 and 4. Example: $changed = 16 passes 0 and false, while
                // 17 passes 1 and true.
                if ($composer.shouldExecute($changed & 1, ($changed & 0x11) != 16)) {
                    // The content receives fresh flags of 0 rather than the incoming bits.
                    content.invoke($composer, Integer.valueOf(0));
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final Composer $composer = (Composer) param2;
                final int $changed = ((Number) param3).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 0x11) != 16)) {
                    content.invoke($composer, Integer.valueOf(0));
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
