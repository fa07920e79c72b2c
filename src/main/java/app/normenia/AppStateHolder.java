package app.normenia;

import app.install.FlowFactory;
import app.install.MutableFlowState;
import app.install.ReadOnlyFlow;

/**
 * Holds the shared transfer progress; it starts from the default progress value.
 */
public abstract class AppStateHolder {
   public static final MutableFlowState defaultState;
   public static final ReadOnlyFlow stateFlow;

   static {
      MutableFlowState state = FlowFactory.createStateFlow(new WearableTransferProgress(false, 0.0F, null, 15));
      defaultState = state;
      stateFlow = new ReadOnlyFlow(defaultState);
   }

   /**
    * Replaces the current progress and notifies collectors of stateFlow.
    */
   public static void setState(WearableTransferProgress progress) {
      MutableFlowState state = defaultState;
      state.getClass();
      // Throws if the static state was never set up.
      state.setValue(null, progress);
   }
}
