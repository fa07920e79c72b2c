/*
 * Holds the saved locals of AppListSender.sendAppList in the L$ and I$ fields, along with the last
 * result and the label, across suspensions.
 */
package app.normenia;

import com.selmelia.wearload.AppInfo;

import coroutine.ContinuationBase;

import java.util.Iterator;
import java.util.List;

public final class AppListContinuation extends ContinuationBase {
   public String L$0;
   public List L$1;
   public Iterator L$2;
   public AppInfo L$3;
   public int I$0;
   public int I$1;
   public int I$2;
   public Object result;
   public int label;
   public final AppListSender this$0;

   public AppListContinuation(AppListSender sender, ContinuationBase completion) {
      super(completion);
      this.this$0 = sender;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit of label and keeps the low bits, so label 2 becomes Integer.MIN_VALUE +
      // 2, then re-enters sendAppList with null arguments and this object.
      this.label |= Integer.MIN_VALUE;
      return this.this$0.sendAppList(null, null, this);
   }
}
