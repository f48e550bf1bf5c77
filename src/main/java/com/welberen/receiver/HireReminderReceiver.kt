/*
 * Builds and posts a high-priority reminder notification for a scheduled hire from extras that
 * HireReminderScheduler places on the broadcast intent. Each missing extra falls back to a
 * default, so a partial intent still yields a notification. The notification channel is created
 * lazily on first use. The hire id sets both the tap PendingIntent's request code and the
 * notification id, which keeps reminders for different hires apart.
 */
package com.welberen.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welberen.MainActivity
import com.welberen.R
import com.welberen.data.local.entity.HireType
import com.welberen.util.HireReminderScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HireReminderReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "hire_reminder_channel"
        const val CHANNEL_NAME = "Hire Reminders"
        const val CHANNEL_DESC = "Notifications for upcoming scheduled driver hires and trips"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id becomes 0, so all such reminders share request code 0 and notification ids
        // derived from it.
        val hireId = intent.getLongExtra(HireReminderScheduler.EXTRA_HIRE_ID, 0L)
        val title = intent.getStringExtra(HireReminderScheduler.EXTRA_TITLE) ?: "Scheduled Hire"
        val clientName = intent.getStringExtra(HireReminderScheduler.EXTRA_CLIENT_NAME) ?: "Client"
        val hireTypeStr = intent.getStringExtra(HireReminderScheduler.EXTRA_HIRE_TYPE) ?: HireType.REGULAR.name
        // Without a hire time, the current time is shown instead.
        val hireTimeMillis = intent.getLongExtra(HireReminderScheduler.EXTRA_HIRE_TIME_MILLIS, System.currentTimeMillis())
        val minutesBefore = intent.getIntExtra(HireReminderScheduler.EXTRA_MINUTES_BEFORE, 15)

        // Unknown or renamed type names fall back to REGULAR instead of crashing the receiver.
        val hireType = try {
            HireType.valueOf(hireTypeStr)
        } catch (e: Exception) {
            HireType.REGULAR
        }

        // Format hour/minute
        val sdf = SimpleDateFormat("hh:mm a", Locale.US)
        val timeStr = sdf.format(Date(hireTimeMillis))

        // Ensure notification channel exists
        createNotificationChannel(context)

        // Create Pending Intent to open App on tap
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A per-hire request code keeps these PendingIntents distinct, since the wrapped intent is
        // otherwise identical for every hire; FLAG_UPDATE_CURRENT then only refreshes the
        // PendingIntent of the same hire.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            hireId.toInt(),
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Default notification sound
        val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        val notificationTitle = "${hireType.emoji} Hire Reminder ($minutesBefore mins left!)"
        val notificationBody = "$title with $clientName at $timeStr"

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$notificationBody\nClient: $clientName\nTime: $timeStr"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(alarmSound)
            .setVibrate(longArrayOf(0, 500, 250, 500))
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)
            .build()

        // Failures such as a refused notify are printed and swallowed, so the broadcast still
        // completes.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Distinct notification ID per hire and reminder offset so reminders don't overwrite each other
            val notificationId = (hireId * 1000 + minutesBefore).toInt()
            notificationManager?.notify(notificationId, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android O; below it, the builder's priority, sound and
        // vibration settings govern instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // The channel is created only if absent, so an existing channel keeps its current
            // settings and is not changed by later edits to these values.
            if (notificationManager?.getNotificationChannel(CHANNEL_ID) == null) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                    description = CHANNEL_DESC
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 500, 250, 500)
                }
                notificationManager?.createNotificationChannel(channel)
            }
        }
    }
}
