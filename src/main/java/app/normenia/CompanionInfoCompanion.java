/*
 * Returns the single CompanionInfoSerializer instance as the serializer for CompanionInfo.
 */
package app.normenia;

import com.selmelia.wearload.CompanionInfo;

import kotlinx.serialization.KSerializer;

public final class CompanionInfoCompanion {
   public final KSerializer<CompanionInfo> serializer() {
      return CompanionInfoSerializer.INSTANCE;
   }
}
