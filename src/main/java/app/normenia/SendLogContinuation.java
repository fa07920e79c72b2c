/*
 * Holds the result and the label while AppListSender.sendLog is suspended. Resuming sets the sign
 * bit of label and re-enters sendLog with null arguments and this object.
 */
package app.normenia;

import coroutine.ContinuationBase;

public final class SendLogContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final AppListSender this$0;

   public SendLogContinuation(AppListSender sender, ContinuationBase completion) {
      super(completion);
      this.this$0 = sender;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.this$0.sendLog(null, null, this);
   }
}
