package com.welberen.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.welberen.worker.DriveAutoBackupWorker
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Scheduling helpers for Drive backups. The daily and the on-demand backups use different unique
 * names, so one never replaces or cancels the other.
 */
object WorkerUtil {
    private const val DRIVE_BACKUP_WORK_NAME = "welberen_drive_backup_work"

    /**
     * Schedules Daily Google Drive Automatic Cloud Backup using WorkManager.
     * Triggers daily at the specified hour and minute with calculated initial delay.
     */
    fun scheduleDailyDriveBackup(context: Context, hour: Int = 2, minute: Int = 15) {
        // Both read the clock once; the due time is today's date with the fields below
        // overwritten, in the device's time zone.
        val currentDate = Calendar.getInstance()
        val dueDate = Calendar.getInstance()
        
        dueDate.set(Calendar.HOUR_OF_DAY, hour)
        dueDate.set(Calendar.MINUTE, minute)
        dueDate.set(Calendar.SECOND, 0)
        dueDate.set(Calendar.MILLISECOND, 0)
        
        // If the time is already passed for today, shift to tomorrow
        if (dueDate.before(currentDate)) {
            // Adding a calendar day keeps the same wall-clock time rather than adding exactly 24
            // hours.
            dueDate.add(Calendar.DAY_OF_MONTH, 1)
        }
        
        // Example: now 23:00 and target 02:15 gives tomorrow 02:15, a delay of 3h15m = 11,700,000
        // ms.
        val initialDelayMs = dueDate.timeInMillis - currentDate.timeInMillis
        
        // Define network constraints dynamically: Require Unmetered WiFi, or Any connected network if Cellular Data is toggled on
        val networkType = if (ServiceStateUtil.isCellularBackupEnabled(context)) {
            NetworkType.CONNECTED
        } else {
            NetworkType.UNMETERED
        }
        
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .build()
            
        // A new time replaces the old schedule (UPDATE would keep the first enqueue time).
        // Only the first run is aligned to the chosen time; later runs follow the 24-hour period.
        val backupWorkRequest = PeriodicWorkRequestBuilder<DriveAutoBackupWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()
            
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                DRIVE_BACKUP_WORK_NAME,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                backupWorkRequest
            )
    }
    
    /**
     * Cancels the periodic daily Google Drive cloud synchronization.
     */
    fun cancelDailyDriveBackup(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(DRIVE_BACKUP_WORK_NAME)
    }
    
    /**
     * Triggers an on-demand full backup to Google Drive immediately in background.
     */
    fun triggerImmediateDriveBackup(context: Context) {
        // On-demand manual triggered syncs can run on any connection
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
            
        val oneShotRequest = OneTimeWorkRequestBuilder<DriveAutoBackupWorker>()
            .setConstraints(constraints)
            .build()
            
        // REPLACE cancels a pending or running on-demand backup and starts a new one.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                "welberen_drive_backup_immediate",
                ExistingWorkPolicy.REPLACE,
                oneShotRequest
            )
    }
}
