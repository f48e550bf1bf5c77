/*
 * Posts one high-priority expiry notification when WorkManager runs a reminder queued by
 * DocumentReminderScheduler. doWork reads the title, number and notification id from the input
 * data with fallbacks, makes sure the channel exists, then builds and posts the notification. The
 * companion holds the input keys shared with the scheduler and the channel id, which must be the
 * same for the channel and the builder.
 */
package com.welberen.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DocumentReminderWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result {
        // Fallbacks: title becomes "Vehicle Document", a missing number becomes empty so the
        // "(#number)" part is left out, and the id becomes 1001.
        val documentTitle = inputData.getString(KEY_DOCUMENT_TITLE) ?: "Vehicle Document"
        val documentNumber = inputData.getString(KEY_DOCUMENT_NUMBER) ?: ""
        val notificationId = inputData.getInt(KEY_NOTIFICATION_ID, 1001)
        
        // On Android 8 and later a notification sent to a channel that does not exist is not
        // shown, so the channel is created before notify on every run.
        createNotificationChannel(context)
        sendReminderNotification(context, documentTitle, documentNumber, notificationId)
        // Success is returned even when notify failed for lack of permission, so WorkManager does
        // not retry the reminder.
        return Result.success()
    }
    
    private fun sendReminderNotification(context: Context, title: String, number: String, notifId: Int) {
        // isNotBlank treats a whitespace-only number as absent.
        val text = if (number.isNotBlank()) {
            "Your $title (#$number) expires in 7 days! Please renew it soon to stay compliant."
        } else {
            "Your $title expires in 7 days! Please renew it soon to stay compliant."
        }
        
        // BigTextStyle lets the full text show when expanded; PRIORITY_HIGH applies only below
        // Android 8, where channel importance takes over.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // Standard Android system icon
            .setContentTitle("⚠️ Document Expiry Reminder")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            
        val notificationManager = NotificationManagerCompat.from(context)
        // Catching SecurityException lets the worker finish instead of crashing the job.
        try {
            notificationManager.notify(notifId, builder.build())
        } catch (e: SecurityException) {
            // Thrown when the notification permission is not granted
            e.printStackTrace()
        }
    }
    
    companion object {
        const val KEY_DOCUMENT_TITLE = "key_doc_title"
        const val KEY_DOCUMENT_NUMBER = "key_doc_number"
        const val KEY_NOTIFICATION_ID = "key_notif_id"
        const val CHANNEL_ID = "document_reminders"
        
        fun createNotificationChannel(context: Context) {
            // Notification channels exist only from API 26, so older versions skip this.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Vehicle Document Expiry Reminders",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications sent 7 days before a license or insurance document expires."
                }
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
