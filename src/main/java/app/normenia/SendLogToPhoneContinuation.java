/*
 * Holds one saved String, the result and the label while WearFileReceiverService.sendLogToPhone is
 * suspended. Resuming sets the sign bit of label and calls sendLogToPhone again with a null
 * argument and this object.
 */
package app.normenia;

import com.selmelia.wearload.WearFileReceiverService;

import coroutine.ContinuationBase;

public final class SendLogToPhoneContinuation extends ContinuationBase {
   public String L$0;
   public Object result;
   public int label;
   public final WearFileReceiverService this$0;

   public SendLogToPhoneContinuation(WearFileReceiverService service, ContinuationBase completion) {
      super(completion);
      this.this$0 = service;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.this$0.sendLogToPhone(null, this);
   }
}
