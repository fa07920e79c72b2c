/*
 * Returns the single AppManifestItemSerializer instance as the serializer for AppManifestItem.
 */
package app.normenia;

import com.selmelia.wearload.AppManifestItem;

import kotlinx.serialization.KSerializer;

public final class AppManifestItemCompanion {
   public final KSerializer<AppManifestItem> serializer() {
      return AppManifestItemSerializer.INSTANCE;
   }
}
