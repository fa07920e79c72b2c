package app.normenia;

import android.util.Log;

import app.install.FlowFactory;
import app.install.MutableEventFlow;
import app.install.ReadOnlySharedFlow;
import channel.OverflowPolicy;
import com.selmelia.wearload.ServerEvent;
import core.UnitValue;
import coroutine.SuspendBase;
import intrinsics.CoroutineState;

/**
 * Shared event stream with no replay and no buffer, so emit waits until every current collector
 * takes the event.
 */
public abstract class EventBus {
   public static final MutableEventFlow events;
   public static final ReadOnlySharedFlow eventFlow;

   static {
      OverflowPolicy policy = OverflowPolicy.SUSPEND;
      events = FlowFactory.createSharedFlow(0, 0, OverflowPolicy.SUSPEND);
      eventFlow = new ReadOnlySharedFlow(events);
   }

   public static Object emit(ServerEvent event, SuspendBase continuation) {
      Log.d("EventBus", "Emitting event: " + event);
      Object outcome = events.emit(event, continuation);
      // Passes the suspended marker through so the caller suspends; otherwise reports completion.
      return outcome == CoroutineState.COROUTINE_SUSPENDED ? outcome : UnitValue.INSTANCE;
   }
}
