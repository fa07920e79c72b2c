/*
 * Composable body whose mode decides how the stored source is run. Mode 0 invokes it as a lambda
 * in the RowScopeHolder scope, mode 1 in the ColumnScopeHolder scope, and any other mode hands it
 * as an action lambda to StyledContent.render. Every mode first applies the same skip check to the
 * changed flags.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.lambdas.ActionLambda;
import lambda.ComposableLambda;
import layout.ColumnScopeHolder;
import layout.RowScopeHolder;
import runtime.Composer;

public final class DispatchComposable implements BinaryFunction {
    public final int mode;
    /**
     * Must be a ComposableLambda for modes 0 and 1 and an ActionLambda for any other mode, or the
     * cast in invoke fails.
     */
    public final Object source;

    public DispatchComposable(final int mode, final Object source) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object invoke(
        final Object param1,
        final Object param2) {
        switch (mode) {
            case 0: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                // Example: $changed = 2 passes 0 and false; 3 passes 1 and true.
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    ((ComposableLambda) this.source).invoke(RowScopeHolder.INSTANCE, $composer, Integer.valueOf(0));
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    ((ComposableLambda) this.source).invoke(ColumnScopeHolder.INSTANCE, $composer, Integer.valueOf(0));
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    // The first and third arguments are null, and a fixed constant is passed as
                    // the flags.
                    StyledContent.INSTANCE.render(null, (ActionLambda) this.source, null, $composer, 3072);
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
