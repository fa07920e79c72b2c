/*
 * Returns ServerEvent's cached serializer, taken from the value of its delegate and cast to
 * KSerializer.
 */
package app.normenia;

import com.selmelia.wearload.ServerEvent;

import kotlinx.serialization.KSerializer;

public final class ServerEventCompanion {
   public final KSerializer<ServerEvent> serializer() {
      return (KSerializer)ServerEvent.$cachedSerializer$delegate.getValue();
   }
}
