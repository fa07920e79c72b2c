/*
 * Returns the single WatchStatusResponseSerializer instance as the serializer for
 * WatchStatusResponse.
 */
package app.normenia;

import com.selmelia.wearload.WatchStatusResponse;

import kotlinx.serialization.KSerializer;

public final class WatchStatusResponseCompanion {
   public final KSerializer<WatchStatusResponse> serializer() {
      return WatchStatusResponseSerializer.INSTANCE;
   }
}
