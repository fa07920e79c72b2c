/*
 * Composable callback that draws MainScreen for a MainActivity, in one of two variants chosen by
 * which constructor was used.
 */
package app.normenia;

import com.selmelia.wearload.MainActivity;

import composer.Composer;
import composer.ComposerHelper;
import app.function.BinaryFunction;
import kotlin.Unit;

public final class MainContentLambda implements BinaryFunction {
   public final int kind;
   public final MainActivity context;

   public MainContentLambda(MainActivity activity) {
      this.kind = 0;
      this.context = activity;
   }

   // The second argument only selects this variant; its value is not used.
   public MainContentLambda(MainActivity activity, int flags) {
      this.kind = 1;
      this.context = activity;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      int kind = this.kind;
      Unit unit = Unit.INSTANCE;
      MainActivity activity = this.context;
      Composer composer = (Composer)composerArg;
      Integer changed = (Integer)changedArg;
      switch (kind) {
         case 0: {
            int flags = changed;
            // The composer gets the low bit of changed and whether the two low bits differ from 2.
            // For example, changed 2 passes 0 and false, and when the composer declines, the group
            // is skipped.
            if (composer.shouldCompose(flags & 1, (flags & 3) != 2)) {
               MainScreenKt.MainScreen(activity, composer, 0);
            } else {
               composer.skipCurrentGroup();
            }
            return unit;
         }
         default: {
            // Calls getClass only so that a null changed value fails here; its value is not
            // otherwise read.
            changed.getClass();
            // This variant always composes and passes a stable key built from 1 instead of the
            // caller's flags.
            MainScreenKt.MainScreen(activity, composer, ComposerHelper.stableKey(1));
            return unit;
         }
      }
   }
}
