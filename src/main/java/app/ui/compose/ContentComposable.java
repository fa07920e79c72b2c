/*
 * Renders Components.pageContent with the stored flags and three slot lambdas, unless the changed
 * flags in the third argument permit skipping. The first argument is not read.
 */
package app.ui.compose;

import app.function.TernaryFunction;
import components.Components;
import lambda.ComposableLambda;
import runtime.Composer;

public final class ContentComposable implements TernaryFunction {
    public final ComposableLambda first;
    public final ComposableLambda second;
    public final ComposableLambda third;
    public final int flags;

    public ContentComposable(final int flags, final ComposableLambda first, final ComposableLambda second, final ComposableLambda third) {
        this.flags = flags;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2, final Object param3) {
        final Composer $composer = (Composer) param2;
        final int $changed = ((Number) param3).intValue();
        // Example: $changed = 16 passes 0 and false; 17 passes 1 and true.
        if ($composer.shouldExecute($changed & 1, ($changed & 0x11) != 16)) {
            // The page content receives a fixed constant as its changed flags, not a value derived
            // from $changed.
            Components.pageContent(flags, first, second, third, $composer, 3504);
        } else {
            $composer.skipToGroupEnd();
        }
        return kotlin.Unit.INSTANCE;
    }
}
