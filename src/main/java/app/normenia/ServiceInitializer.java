/*
 * Builds one of two helper objects for a WearFileReceiverService, selected by kind, creating a new
 * one every time invoke runs.
 */
package app.normenia;

import com.selmelia.wearload.WearFileReceiverService;

import app.parcel.ReceiverFlow;
import app.parcel.ServiceSession;
import client.ServiceClient;
import dispatch.DispatcherHolder;
import app.function.NullaryFunction;
import holders.ClientHolder;
import holders.SettingsHolder;

public final class ServiceInitializer implements NullaryFunction {
   public final int kind;
   public final WearFileReceiverService this$0;

   public ServiceInitializer(WearFileReceiverService service, int kind) {
      this.kind = kind;
      this.this$0 = service;
   }

   @Override
   public final Object invoke() {
      // Kind 0 gives a ReceiverFlow on the service and the IO dispatcher. Every other kind gives a
      // ServiceSession that also takes the shared client from ClientHolder.app and the
      // SettingsHolder singleton.
      switch (this.kind) {
         case 0: {
            WearFileReceiverService service = this.this$0;
            DispatcherHolder dispatcher = DispatcherHolder.IO;
            return new ReceiverFlow(service, dispatcher);
         }
         default: {
            WearFileReceiverService service = this.this$0;
            DispatcherHolder dispatcher = DispatcherHolder.IO;
            ServiceClient client = ClientHolder.app;
            SettingsHolder settings = SettingsHolder.INSTANCE;
            return new ServiceSession(service, client, settings, dispatcher);
         }
      }
   }
}
