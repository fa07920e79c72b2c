/*
 * Returns the single AppInfoSerializer instance as the serializer for AppInfo.
 */
package app.normenia;

import com.selmelia.wearload.AppInfo;

import kotlinx.serialization.KSerializer;

public final class AppInfoCompanion {
   public final KSerializer<AppInfo> serializer() {
      return AppInfoSerializer.INSTANCE;
   }
}
