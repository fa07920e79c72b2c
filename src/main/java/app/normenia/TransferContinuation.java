/*
 * Holds a saved Context, the result and the label while AppInstaller.receiveAndInstall is
 * suspended. Resuming sets the sign bit of label and calls receiveAndInstall again with null
 * arguments and this object, letting its IOException propagate.
 */
package app.normenia;

import android.content.Context;

import coroutine.ContinuationBase;

import java.io.IOException;

public final class TransferContinuation extends ContinuationBase {
   public Context L$0;
   public Object result;
   public int label;
   public final AppInstaller this$0;

   public TransferContinuation(AppInstaller installer, ContinuationBase completion) {
      super(completion);
      this.this$0 = installer;
   }

   @Override
   public final Object invokeSuspend(Object result) throws IOException {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.this$0.receiveAndInstall(null, null, this);
   }
}
