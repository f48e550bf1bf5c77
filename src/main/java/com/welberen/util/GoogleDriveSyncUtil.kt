package com.welberen.util

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.welberen.drive.GoogleDriveServiceFactory
import com.welberen.drive.GoogleDriveServiceHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.copyTo
import kotlin.io.use

object GoogleDriveSyncUtil {

    private const val TAG = "GoogleDriveSyncUtil"
    private const val DB_NAME = "app_tuktuk_database"

    /**
     * Creates a full backup package, uploads it to the account's Drive and records the selected
     * account and sync time.
     */
    suspend fun syncCurrentDataToCloud(context: Context, accountName: String): File? {
        try {
            val packageFile = MediaBackupUtil.createFullBackupPackage(context)
            if (packageFile == null || !packageFile.exists()) {
                Log.e(TAG, "Failed to create backup package file")
                return null
            }

            val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_FILE))
            credential.selectedAccountName = accountName
            val driveHelper = GoogleDriveServiceHelper(GoogleDriveServiceFactory.createDriveService(credential))
            if (driveHelper.uploadBackupFile(packageFile, "application/zip").isFailure) {
                Log.e(TAG, "Failed to upload backup package file")
                return null
            }

            // Update sync timestamp in preferences
            val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
            val todayTime = sdf.format(Date())
            
            // The account and the sync time are only recorded once the package is uploaded.
            ServiceStateUtil.setSelectedGoogleAccount(context, accountName)
            ServiceStateUtil.setLastCloudSyncTimestamp(context, todayTime)

            Log.d(TAG, "Successfully created cloud sync package for $accountName")
            return packageFile
        } catch (e: Exception) {
            Log.e(TAG, "Error performing 1-touch cloud sync", e)
            return null
        }
    }

    /**
     * Copies the backup package at [sourceUri] to the cache, extracts it and,
     * on success, records the sync time and restarts the app.
     */
    fun restoreCloudDataFromUri(context: Context, sourceUri: Uri): Boolean {
        val cacheDir = context.cacheDir
        val cacheFile = File(cacheDir, "temp_restore_pkg.zip")
        // An earlier restore's package is dropped first, so a failed copy leaves nothing to extract.
        cacheFile.delete()
        try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // Copy errors are only printed. The extraction below still runs, and its result
            // decides the return value: with no copied package it fails.
            e.printStackTrace()
        }

        val isRestored = MediaBackupUtil.extractBackupPackage(context, cacheFile)
        if (isRestored) {
            val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
            val todayTime = sdf.format(Date())
            ServiceStateUtil.setLastCloudSyncTimestamp(context, todayTime)
            
            // On success the process usually exits inside this call, so the return is reached only
            // if the restart does not happen.
            DatabaseRestoreUtil.restartAppProcess(context)
        }
        return isRestored
    }
}
