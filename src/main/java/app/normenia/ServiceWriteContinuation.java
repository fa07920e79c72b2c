/*
 * Holds a saved File, two Strings and an Exception, along with the result and the label, while
 * WearFileReceiverService.sendApkToPhone is suspended. Resuming sets the sign bit of label and
 * calls the static sendApkToPhone with four null arguments and this object.
 */
package app.normenia;

import com.selmelia.wearload.WearFileReceiverService;

import coroutine.ContinuationBase;

import java.io.File;

public final class ServiceWriteContinuation extends ContinuationBase {
   public File L$0;
   public String L$1;
   public String L$2;
   public Exception L$3;
   public Object result;
   public int label;
   public final WearFileReceiverService this$0;

   public ServiceWriteContinuation(WearFileReceiverService service, ContinuationBase completion) {
      super(completion);
      this.this$0 = service;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return WearFileReceiverService.sendApkToPhone(this.this$0, null, null, null, null, this);
   }
}
