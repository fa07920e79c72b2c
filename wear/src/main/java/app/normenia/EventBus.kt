/*
 * Relays server events through one shared flow with no replay or buffer: emit waits for every
 * subscriber, and with none the event is lost.
 */
package app.normenia

import android.util.Log
import com.selmelia.wearload.ServerEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object ServerEventBus {
   val events = MutableSharedFlow<ServerEvent>(0, 0, BufferOverflow.SUSPEND)

   suspend fun emit(event: ServerEvent) {
      Log.d("EventBus", "Emitting event: $event")
      events.emit(event)
   }
}
