/*
 * Holds a saved Context and String, the last result and the label while
 * InstallResultReceiver.handleResult is suspended. Resuming stores the result, sets the sign bit
 * of label and calls the static handleResult again with null arguments and this object.
 */
package app.normenia;

import android.content.Context;

import com.selmelia.wearload.InstallResultReceiver;

import coroutine.ContinuationBase;

public final class InstallResultContinuation extends ContinuationBase {
   public Context L$0;
   public String L$1;
   public Object result;
   public int label;
   public final InstallResultReceiver this$0;

   public InstallResultContinuation(InstallResultReceiver receiver, ContinuationBase completion) {
      super(completion);
      this.this$0 = receiver;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return InstallResultReceiver.handleResult(this.this$0, null, null, this);
   }
}
