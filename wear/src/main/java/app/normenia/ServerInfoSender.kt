/*
 * Sends the watch's server details as JSON to every connected node, using the Wearable message API
 * on the /server_info_response path. Any failure, including one for a single node, is logged and
 * stops the remaining sends.
 */
package app.normenia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.ServerInfoResponse
import com.selmelia.wearload.WearFileReceiverService
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

suspend fun sendServerInfo(
    ip: String,
    wifiEnabled: Boolean,
    ssid: String?,
    allIps: List<String>,
    context: Context,
    receiverService: WearFileReceiverService
) {
    try {
        // The port is fixed at 8080, the same port encoded in the server QR code URL.
        val response = ServerInfoResponse(
            ip,
            8080,
            wifiEnabled,
            ssid,
            allIps
        )
        val jsonString = Json.encodeToString(response)

        // With no connected nodes nothing is sent, but the success log line still prints.
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        for (node in nodes) {
            receiverService.messageClient.sendMessage(
                node.id,
                "/server_info_response",
                jsonString.toByteArray(Charsets.UTF_8)
            ).await()
        }
        Log.d(
            "LorviTia",
            "Отправлена информация о сервере на телефон: $jsonString"
        )
    } catch (e: Exception) {
        Log.e(
            "LorviTia",
            "Ошибка отправки информации о сервере",
            e
        )
    }
}
