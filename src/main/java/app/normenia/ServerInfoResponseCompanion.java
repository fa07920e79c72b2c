/*
 * Returns the single ServerInfoResponseSerializer instance as the serializer for
 * ServerInfoResponse.
 */
package app.normenia;

import com.selmelia.wearload.ServerInfoResponse;

import kotlinx.serialization.KSerializer;

public final class ServerInfoResponseCompanion {
   public final KSerializer<ServerInfoResponse> serializer() {
      return ServerInfoResponseSerializer.INSTANCE;
   }
}
