package app.normenia;

import app.install.FlowFactory;
import app.install.MutableFlowState;
import app.install.ReadOnlyFlow;

/**
 * Status text starts as "Initializing..."; statusFlow exposes only the detail, which starts as
 * null.
 */
public abstract class StatusHolder {
   public static final MutableFlowState statusText;
   public static final MutableFlowState statusDetail;
   public static final ReadOnlyFlow statusFlow;

   static {
      statusText = FlowFactory.createStateFlow("Initializing...");
      statusDetail = FlowFactory.createStateFlow(null);
      statusFlow = new ReadOnlyFlow(statusDetail);
   }
}
