/*
 * Checks the watch's app manifest against the apps stored on the phone and asks the watch node for
 * details of the packages that need refreshing. The run method first trims the repository to the
 * manifest's packages. It then picks packages with no stored entry, those with a newer watch
 * updateTime, or every package when the connector's force flag is set. Progress goes to the
 * connector's log view model, and the chosen names are sent as a JSON string list.
 */
package app.lorvitia

import android.util.Log
import com.selmelia.wearload.R
import com.selmelia.wearload.AppManifestItem
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class AppSyncCoroutine(private val list: List<AppManifestItem> , private val connector: WearableConnector,
                       private val nodeId: String) {
    suspend fun run(){
        val packageList = list.map { it.packageName }

        // Rows whose package is missing from this list are removed before getAllApps runs, so the
        // map below reflects that removal.
        connector.appRepository.syncApps( packageList)
        val storedApps = connector.appRepository.getAllApps()
        val storedAppsMap = storedApps.associateBy { it.packageName }

        val toUpdate = mutableListOf<String>()

        list.forEach { item ->

            val dbInfo = storedAppsMap[item.packageName]

            // Known packages are only requested again when the watch has a newer version
            if (!connector.isForceSync && dbInfo != null) {
                // A missing installTime counts as 0, so an item with updateTime 5 and a null
                // stored time gives 5 > 0 and is requested.
                val installTime = dbInfo.installTime ?: 0L
                if (item.updateTime > installTime) {
                    Log.d(
                        "TAG_WEAR_SYNC",
                        "Обновление для ${item.packageName}: часы=${item.updateTime}, тел=$installTime"
                    )
                    toUpdate.add(item.packageName)
                }
            } else {
                toUpdate.add(item.packageName)
            }
        }
        // The force flag is cleared after a single pass, so only the run that follows setting it
        // requests every package.
        connector.isForceSync = false

        if(toUpdate.isEmpty()) {
            Log.d("TAG_WEAR_SYNC", "Синхронизация завершена. Изменений нет.")
            connector.progressLogId = null
            connector.logViewModel.addLog(connector.context.getString(R.string.sync_no_changes))
            return
        }
        Log.d("TAG_WEAR_SYNC", "Требуется обновление для ${toUpdate.size} приложений. Запрашиваем детали...")

        connector.progressLogId = (connector.logViewModel.addLog(connector.context.resources.getQuantityString(R.plurals.apps_update_required, toUpdate.size,toUpdate.size)))

        val json = Json.encodeToString(ListSerializer(String.serializer()), toUpdate)
        val waitTask = connector.messageClient.sendMessage(nodeId, "/request-app-details", json.toByteArray())
        waitTask.await() // Ждём, пока сообщение уйдёт
    }
}
