/*
 * Supplies one of two values built on an AppListSender's context, chosen by kind.
 */
package app.normenia;

import android.content.Context;

import app.parcel.AppListLoader;
import dispatch.DispatcherHolder;
import app.function.NullaryFunction;

public final class LazyInitializer implements NullaryFunction {
   public final int kind;
   public final AppListSender this$0;

   public LazyInitializer(AppListSender sender, int kind) {
      this.kind = kind;
      this.this$0 = sender;
   }

   @Override
   public final Object invoke() {
      // Kind 0 builds a new AppListLoader on each call, using the sender's context and the IO
      // dispatcher. Any other kind returns the context's PackageManager.
      switch (this.kind) {
         case 0:
            Context context = this.this$0.context;
            return new AppListLoader(context, DispatcherHolder.IO);
         default:
            return this.this$0.context.getPackageManager();
      }
   }
}
