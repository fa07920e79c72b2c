/*
 * Composable content that places the main screen body inside a scaffold bound to a host. It
 * carries the host, a context and a set of state references, all fixed at construction. On each
 * composition that is not skipped, it hands every one of them except the host to a new
 * MainScreenBodyLambda. It wraps that body in a ComposeLambda under a fixed numeric key with the
 * current composer, and passes the result to the scaffold as its content.
 */
package app.normenia;

import android.content.Context;

import composer.Composer;
import composer.MutableRef;
import composer.SheetRef;
import app.function.BinaryFunction;
import kotlin.Unit;
import lambdas.ComposeHolder;
import lambdas.ComposeLambda;
import layout.RecordValue;
import layout.UriHolder;
import scaffold.ScaffoldHolder;
import values.PointValue;

public final class MainScreenContentLambda implements BinaryFunction {
   public final PointValue $host;
   /**
    * These state references are only forwarded to the body; this class never reads or writes them.
    */
   public final MutableRef $user$delegate;
   public final Context $context;
   public final MutableRef $status$delegate;
   public final MutableRef $syncProgress$delegate;
   public final MutableRef $transfers$delegate;
   public final MutableRef $collapseSheet$delegate;
   public final MutableRef $deleteApps$delegate;
   public final MutableRef $appToRename$delegate;
   public final MutableRef $selectedApps$delegate;
   public final SheetRef $refreshTrigger$delegate;
   public final MutableRef $deleteApks$delegate;

   public MainScreenContentLambda(PointValue host, MutableRef user, Context context, MutableRef status, MutableRef syncProgress,
         MutableRef transfers, MutableRef collapseSheet, MutableRef deleteApps, MutableRef appToRename, MutableRef selectedApps,
         SheetRef refreshTrigger, MutableRef deleteApks) {
      this.$host = host;
      this.$user$delegate = user;
      this.$context = context;
      this.$status$delegate = status;
      this.$syncProgress$delegate = syncProgress;
      this.$transfers$delegate = transfers;
      this.$collapseSheet$delegate = collapseSheet;
      this.$deleteApps$delegate = deleteApps;
      this.$appToRename$delegate = appToRename;
      this.$selectedApps$delegate = selectedApps;
      this.$refreshTrigger$delegate = refreshTrigger;
      this.$deleteApks$delegate = deleteApks;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = (Integer)changedArg;
      // Composition goes ahead only when the composer accepts the low bit and the check that the
      // two low bits are not 2; otherwise the whole group is skipped and no body or scaffold is
      // built.
      if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
         RecordValue layout = UriHolder.DEFAULT;
         MainScreenBodyLambda body = new MainScreenBodyLambda(this.$user$delegate, this.$context, this.$status$delegate,
               this.$syncProgress$delegate, this.$transfers$delegate, this.$collapseSheet$delegate, this.$deleteApps$delegate,
               this.$appToRename$delegate, this.$selectedApps$delegate, this.$refreshTrigger$delegate, this.$deleteApks$delegate);
         // The fixed key and the current composer tie the wrapped body to this position in
         // composition; a new body object is still created on every pass.
         ComposeLambda content = ComposeHolder.createLambda(-150479961, body, composer);
         // Passes the host, the default layout, 1, false, the wrapped content and the flag value
         // 3128, with null in the remaining scaffold slots.
         ScaffoldHolder.showScaffold(this.$host, layout, null, 1, null, false, null, content, composer, 3128);
      } else {
         composer.skipCurrentGroup();
      }

      return Unit.INSTANCE;
   }
}
