/*
 * Schedules one-shot WorkManager jobs that run DocumentReminderWorker seven days before a vehicle
 * document or the driving license expires, passing title, number and notification id as input
 * data. Each document's work has a unique name built from its id, and the license uses one fixed
 * name, so scheduling again with REPLACE swaps the pending reminder instead of stacking a second
 * one. When that moment has already passed, the matching unique work is cancelled instead.
 */
package com.welberen.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.welberen.data.local.entity.VehicleDocument
import java.util.concurrent.TimeUnit

object DocumentReminderScheduler {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long literals keep the whole product in Long
     * arithmetic.
     */
    private const val SEVEN_DAYS_MILLIS = 7L * 24L * 60L * 60L * 1000L

    /**
     * Delay is expiry minus seven days minus now: expiry 10 days ahead gives a 3-day delay, while
     * expiry 5 days ahead gives a negative delay and goes to the cancel branch.
     */
    fun scheduleDocumentReminder(context: Context, document: VehicleDocument) {
        // Schedule reminder for 7 days BEFORE the expiry date
        val delayMs = document.expiryDate - SEVEN_DAYS_MILLIS - System.currentTimeMillis()
        
        // Only schedule if delay is positive (i.e., expiry is more than 7 days away); else cancel
        if (delayMs > 0) {
            // The keys are the worker's own companion constants, so doWork reads back exactly
            // these names; the document id doubles as the notification id.
            val inputData = workDataOf(
                DocumentReminderWorker.KEY_DOCUMENT_TITLE to document.title,
                DocumentReminderWorker.KEY_DOCUMENT_NUMBER to document.documentNumber,
                DocumentReminderWorker.KEY_NOTIFICATION_ID to document.id.toInt()
            )
            
            val request = OneTimeWorkRequestBuilder<DocumentReminderWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("doc_reminder_${document.id}")
                .build()
            
            // This name must match the format in cancelDocumentReminder; REPLACE cancels any
            // pending request of the same name before enqueuing this one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "doc_reminder_${document.id}",
                ExistingWorkPolicy.REPLACE,
                request
            )
        } else {
            // An expiry moved within 7 days drops the reminder set for the old date.
            cancelDocumentReminder(context, document.id)
        }
    }

    /**
     * Same seven-day rule as for documents, but only one license reminder can exist because every
     * call uses the same unique name.
     */
    fun scheduleDriverLicenseReminder(context: Context, licenseNumber: String, expiryDateMillis: Long) {
        val delayMs = expiryDateMillis - SEVEN_DAYS_MILLIS - System.currentTimeMillis()
        if (delayMs > 0) {
            // A fixed id means each new license notification replaces the previous one rather than
            // adding another.
            val notificationId = 9999
            val inputData = workDataOf(
                DocumentReminderWorker.KEY_DOCUMENT_TITLE to "Driving License",
                DocumentReminderWorker.KEY_DOCUMENT_NUMBER to licenseNumber,
                DocumentReminderWorker.KEY_NOTIFICATION_ID to notificationId
            )

            val request = OneTimeWorkRequestBuilder<DocumentReminderWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("driver_license_reminder")
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "driver_license_reminder",
                ExistingWorkPolicy.REPLACE,
                request
            )
        } else {
            // Mirrors cancelDocumentReminder for the license's fixed work name.
            WorkManager.getInstance(context).cancelUniqueWork("driver_license_reminder")
        }
    }

    /**
     * Uses the same name format as scheduleDocumentReminder; if the two drift apart, cancelling
     * would miss the scheduled reminder.
     */
    fun cancelDocumentReminder(context: Context, documentId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork("doc_reminder_$documentId")
    }
}
