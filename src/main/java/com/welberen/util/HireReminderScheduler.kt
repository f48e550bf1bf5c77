/*
 * Schedules up to three wake-up alarms per hire, at 30, 15 and 5 minutes before its start. Each
 * alarm sends a broadcast to HireReminderReceiver carrying the hire's details under the EXTRA_
 * keys. Every alarm is keyed by a request code built from the hire id and offset, and
 * cancelHireAlarms rebuilds those same codes to find them, so the offset lists in both methods
 * must match. Exact alarms are used when permitted, with inexact and then plain alarms as
 * fallbacks.
 */
package com.welberen.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.receiver.HireReminderReceiver

/**
 * Utility class to schedule and manage alarms for hire reminders.
 */
object HireReminderScheduler {

    /**
     * Keys under which scheduleHireAlarms stores values in each reminder intent; any reader must
     * use these same strings.
     */
    const val EXTRA_HIRE_ID = "extra_hire_id"
    const val EXTRA_TITLE = "extra_title"
    const val EXTRA_CLIENT_NAME = "extra_client_name"
    const val EXTRA_HIRE_TYPE = "extra_hire_type"
    const val EXTRA_HIRE_TIME_MILLIS = "extra_hire_time_millis"
    const val EXTRA_MINUTES_BEFORE = "extra_minutes_before"

    fun scheduleHireAlarms(context: Context, hire: ScheduledHire) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            
            // Below API 31 there is no exact-alarm permission check, so canExact is simply true.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    alarmManager.canScheduleExactAlarms()
                } catch (e: Exception) {
                    true // Fallback on failure
                }
            } else true

            val reminderOffsetsMins = listOf(30, 15, 5)
            val now = System.currentTimeMillis()

            for (offset in reminderOffsetsMins) {
                // Example: a hire at 10:00 gives triggers at 9:30, 9:45 and 9:55. Offsets whose
                // trigger has already passed are skipped, so a hire 10 minutes away gets only the
                // 5-minute alarm.
                val triggerTime = hire.timestampInMillis - (offset * 60 * 1000L)
                if (triggerTime > now) {
                    val intent = Intent(context, HireReminderReceiver::class.java).apply {
                        putExtra(EXTRA_HIRE_ID, hire.id)
                        putExtra(EXTRA_TITLE, hire.title)
                        putExtra(EXTRA_CLIENT_NAME, hire.clientName)
                        putExtra(EXTRA_HIRE_TYPE, hire.hireType.name)
                        putExtra(EXTRA_HIRE_TIME_MILLIS, hire.timestampInMillis)
                        putExtra(EXTRA_MINUTES_BEFORE, offset)
                    }

                    // FLAG_UPDATE_CURRENT makes rescheduling the same hire replace the extras on
                    // the existing PendingIntent instead of leaving stale values.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

                    // The request code is hire.id*1000+offset, so id 7 with offset 15 gives 7015;
                    // toInt keeps only the low 32 bits for large ids.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        (hire.id * 1000 + offset).toInt(), // Unique request code per hire & offset
                        intent,
                        flags
                    )

                    try {
                        if (canExact) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerTime,
                                pendingIntent
                            )
                        } else {
                            alarmManager.setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerTime,
                                pendingIntent
                            )
                        }
                    } catch (e: SecurityException) {
                        // A SecurityException from the exact or idle-allowed call falls back to
                        // set(), which the system may defer while the device is idle.
                        try {
                            alarmManager.set(
                                AlarmManager.RTC_WAKEUP,
                                triggerTime,
                                pendingIntent
                            )
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelHireAlarms(context: Context, hireId: Long) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val offsets = listOf(30, 15, 5)
            for (offset in offsets) {
                // PendingIntent matching ignores extras, so an intent naming only the receiver
                // class matches the scheduled one when the request code is the same.
                val intent = Intent(context, HireReminderReceiver::class.java)
                // FLAG_NO_CREATE returns null when no alarm exists for that code, so absent
                // offsets are skipped without creating a new PendingIntent.
                val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    (hireId * 1000 + offset).toInt(),
                    intent,
                    flags
                )
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    // Cancelling the PendingIntent as well as the alarm removes it, so a later
                    // FLAG_NO_CREATE lookup for this code returns null.
                    pendingIntent.cancel()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
