/*
 * Handles status broadcasts from the package installer on the watch. When the user must confirm,
 * it opens the system confirmation screen, stores that intent in IncomingIntentHolder and posts a
 * notification that reopens it. Every other status becomes a text result sent to the first
 * connected node on "/log-message". goAsync keeps the broadcast alive while coroutines on the
 * scope borrowed from WearFileReceiverService run, and each branch ends by finishing it.
 */
package com.selmelia.wearload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.IntentCompat
import app.normenia.IncomingIntentHolder
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.WearFileReceiverService.Companion.scope as AppScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The pending result must be finished on every branch below, including inside the launched
        // coroutines.
        val pendingResult = goAsync()
        // A missing status is treated like STATUS_PENDING_USER_ACTION
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // Defaults to empty text, so a failure with no message still reads "INSTALL_FAILED (code):
        // ".
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        val confirmIntent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (confirmIntent != null) {
                // Needed because the activity is started from a receiver context rather than an
                // activity.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirmIntent)
                IncomingIntentHolder.intent.value = confirmIntent
                AppScope.launch {
                    try {
                        showInstallConfirmation(this@InstallResultReceiver, context, confirmIntent)
                    } finally {
                        pendingResult.finish()
                    }
                }
            } else {
                Log.e("Installer", "Error: STATUS_PENDING_USER_ACTION received but EXTRA_INTENT is null")
                // No coroutine is launched on this branch, so the broadcast is finished right
                // away.
                pendingResult.finish()
            }
            return
        }

        // Reached for success and for every failure code.
        AppScope.launch {
            try {
                // For example, STATUS_FAILURE (1) with message "x" produces "INSTALL_FAILED (1):
                // x".
                val resultText = if (status == PackageInstaller.STATUS_SUCCESS) {
                    "INSTALL_SUCCESS"
                } else {
                    "INSTALL_FAILED ($status): $message"
                }
                sendResultToPhone(this@InstallResultReceiver, context, resultText)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        suspend fun sendResultToPhone(receiver: InstallResultReceiver, context: Context, text: String) {
            try {
                val nodes = Wearable.getNodeClient(context).connectedNodes.await()

                if (nodes.isNotEmpty()) {
                    // Only the first connected node receives the result; with no nodes nothing is
                    // sent and nothing is logged.
                    val phoneNodeId = nodes.first().id
                    val messageClient = Wearable.getMessageClient(context)
                    messageClient.sendMessage(phoneNodeId, "/log-message", text.toByteArray(Charsets.UTF_8)).await()
                }
            } catch (e: Exception) {
                // Lookup and send errors are logged here and not rethrown, so the caller's
                // coroutine completes normally.
                Log.e("Installer", "Не удалось отправить результат на телефон", e)
            }
        }

        fun showInstallConfirmation(receiver: InstallResultReceiver, context: Context, confirmIntent: Intent) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "install_confirmation_channel"

            val channel = NotificationChannel(
                channelId,
                "Install Confirmation",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Requests for installation confirmation"
                enableVibration(true)
            }
            // Runs on every call; passing an existing channel id does not create a second channel.
            manager.createNotificationChannel(channel)

            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and
            // refreshes its extras.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                confirmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.install_receiver_confirmation_required))
                .setContentText(context.getString(R.string.install_receiver_tap_to_confirm))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .build()

            // The fixed id makes a newer confirmation replace the previous notification instead of
            // adding another.
            manager.notify(1001, notification)
        }
    }
}
