/*
 * Passes each changed data item in the batch whose URI path starts with /apk/ to the service's
 * receiveApkAsset, while holding the service's wake lock for the whole loop.
 */
package app.normenia

import com.google.android.gms.wearable.DataEvent
import com.selmelia.wearload.WearFileReceiverService
import java.util.ArrayList

// Корутина для синхронизации APK
class ApkSyncCoroutine(
    private val service: WearFileReceiverService,
    private val dataItems: ArrayList<DataEvent>
) {
    suspend fun syncApks() {
        service.acquireWakeLock()
        try {
            for (event in dataItems) {
                if (event.type == DataEvent.TYPE_CHANGED) {
                    val path = event.dataItem.uri.path
                    if (path?.startsWith("/apk/") == true) {
                        service.receiveApkAsset(event.dataItem)
                    }
                }
            }
        } finally {
            // Placed in finally so the wake lock is released even when a receive call throws.
            service.releaseWakeLock()
        }
    }
}
