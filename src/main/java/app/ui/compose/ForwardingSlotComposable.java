/*
 * Invokes the stored content lambda with the stored index as its first argument, unless the
 * changed flags permit skipping. The first untyped argument is ignored.
 */
package app.ui.compose;

import app.function.TernaryFunction;
import lambda.ComposableLambda;
import runtime.Composer;

public final class ForwardingSlotComposable implements TernaryFunction {
    public final ComposableLambda content;
    public final int index;

    public ForwardingSlotComposable(final ComposableLambda content, final int index) {
        this.content = content;
        this.index = index;
    }

    @Override
    public final Object invoke(
        final Object param1,
        final Object param2,
        final Object param3) {
        final Composer $composer = (Composer) param2;
        final int $changed = ((Number) param3).intValue();
        // Example: $changed = 16 passes 0 and false, which permits skipping; 17 passes 1 and true.
        if ($composer.shouldExecute($changed & 1, ($changed & 0x11) != 16)) {
            content.invoke(Integer.valueOf(index), $composer, Integer.valueOf(0));
        } else {
            $composer.skipToGroupEnd();
        }
        return kotlin.Unit.INSTANCE;
    }
}
