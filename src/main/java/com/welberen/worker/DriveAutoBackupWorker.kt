/*
 * Runs a full backup upload to Google Drive in the background, for both the daily periodic request
 * and the one-shot immediate request in WorkerUtil. It requires a signed-in Google account that
 * granted the Drive file scope, builds a Drive client from an OAuth2 credential for that account,
 * packages the backup through MediaBackupUtil, then uploads it through GoogleDriveServiceHelper. A
 * missing account, scope or package file ends with failure, which WorkManager does not retry,
 * while an upload error asks for a retry; only a successful upload records the sync time and size
 * in ServiceStateUtil.
 */
package com.welberen.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.welberen.drive.GoogleDriveServiceFactory
import com.welberen.drive.GoogleDriveServiceHelper
import com.welberen.util.MediaBackupUtil
import com.welberen.util.ServiceStateUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DriveAutoBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d(TAG, "Starting Google Drive Auto Backup...")

        // A background worker cannot show a sign-in screen, so the cached account is the only
        // source and its absence ends the run.
        val account = GoogleSignIn.getLastSignedInAccount(applicationContext)
        if (account == null) {
            Log.e(TAG, "No Google account signed in. Backup failed.")
            return Result.failure()
        }

        // The granted scope checked here is the same DRIVE_FILE scope the credential below
        // requests.
        if (!GoogleSignIn.hasPermissions(account, Scope(DriveScopes.DRIVE_FILE))) {
            Log.e(TAG, "Missing Google Drive permissions. Backup failed.")
            return Result.failure()
        }

        // 1. Initialize Drive Service
        val credential = GoogleAccountCredential.usingOAuth2(
            applicationContext,
            listOf(DriveScopes.DRIVE_FILE)
        )
        // Prefers the email and falls back to the account name when the email is null.
        credential.selectedAccountName = account.email ?: account.account?.name
        val driveService = GoogleDriveServiceFactory.createDriveService(credential)
        val driveHelper = GoogleDriveServiceHelper(driveService)

        // 2. Prepare the ZIP backup file
        val backupFile = MediaBackupUtil.createFullBackupPackage(applicationContext)
        // The upload is never attempted without an existing package file.
        if (backupFile == null || !backupFile.exists()) {
            Log.e(TAG, "Failed to create full backup package file.")
            return Result.failure()
        }

        // 3. Upload file to Drive
        val uploadResult = driveHelper.uploadBackupFile(backupFile, "application/zip")
        // Upload errors are treated as transient, so retry lets WorkManager run the job again with
        // backoff instead of waiting for the next period.
        return if (uploadResult.isSuccess) {
            val fileId = uploadResult.getOrNull()
            // Stored as day, short month, year and 12-hour time with AM/PM; Locale.US keeps month
            // names and AM/PM in English whatever the device locale.
            val syncTime = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
            ServiceStateUtil.setLastCloudSyncTimestamp(applicationContext, syncTime)
            ServiceStateUtil.setLastBackupSizeBytes(applicationContext, backupFile.length())
            Log.d(TAG, "Google Drive Backup successful! File ID: $fileId (${backupFile.length()} bytes)")
            Result.success()
        } else {
            val e = uploadResult.exceptionOrNull()
            Log.e(TAG, "Google Drive Backup failed during upload: ${e?.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "DriveAutoBackupWorker"
    }
}
