/*
 * Holds a saved String and File, the result and the label while
 * WearFileReceiverService.receiveApkAsset is suspended. Resuming sets the sign bit of label and
 * re-enters the static receiveApkAsset with a null argument and this object.
 */
package app.normenia;

import com.selmelia.wearload.WearFileReceiverService;

import coroutine.ContinuationBase;

import java.io.File;

public final class ServiceReadContinuation extends ContinuationBase {
   public String L$0;
   public File L$1;
   public Object result;
   public int label;
   public final WearFileReceiverService this$0;

   public ServiceReadContinuation(WearFileReceiverService service, ContinuationBase completion) {
      super(completion);
      this.this$0 = service;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return WearFileReceiverService.receiveApkAsset(this.this$0, null, this);
   }
}
