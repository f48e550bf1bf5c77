package com.welberen.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.welberen.data.local.AppDatabase
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Restores from a picked file that is either a full backup package or a raw database file.
 */
object DatabaseRestoreUtil {

    private const val TAG = "DatabaseRestoreUtil"
    private const val DB_NAME = "app_tuktuk_database"

    /**
     * Restores data from the specified [sourceUri].
     *
     * First tries to extract it as a full backup package; if that fails and [sourceUri] holds a
     * SQLite database, closes the active Room instance and overwrites the database file with its
     * raw bytes. Anything else returns false with the database untouched.
     */
    fun restoreDatabaseFromUri(context: Context, sourceUri: Uri): Boolean {
        try {
            // First try the full backup package extractor
            val cacheDir = context.cacheDir
            // The source is opened twice. This first copy feeds the package attempt, and the raw
            // copy below reads the stream again.
            val cacheFile = java.io.File(cacheDir, "temp_restore_picker.tmp")
            // A raw database comes back here from extractBackupPackage as this temp file itself:
            // it is copied straight into place below, never onto itself.
            val isTempCopy = sourceUri.path == cacheFile.path
            if (!isTempCopy) context.contentResolver.openInputStream(sourceUri)?.use { input ->
                java.io.FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                }
            }
            if (!isTempCopy && cacheFile.exists() && cacheFile.length() > 0) {
                val isZipRestored = MediaBackupUtil.extractBackupPackage(context, cacheFile)
                // The temp copy is deleted whatever the extract result was.
                cacheFile.delete()
                if (isZipRestored) {
                    Log.d(TAG, "Full package successfully restored from $sourceUri")
                    return true
                }
            }

            // Only a SQLite database file may replace the live one; any other file leaves it as it is.
            val header = ByteArray(16)
            context.contentResolver.openInputStream(sourceUri)?.use { it.read(header) }
            if (String(header, Charsets.US_ASCII) != "SQLite format 3\u0000") return false

            // Close and clear current database instance before overwriting file
            AppDatabase.closeAndResetInstance()

            val dbFile = context.getDatabasePath(DB_NAME)
            val parentDir = dbFile.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }

            // Copy raw database bytes from URI input stream to file location
            context.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                FileOutputStream(dbFile).use { fileOutputStream ->
                    inputStream.copyTo(fileOutputStream)
                }
            }

            // Remove any WAL files that may remain from previous state
            val walFile = java.io.File(dbFile.path + "-wal")
            val shmFile = java.io.File(dbFile.path + "-shm")
            // Old WAL or SHM files would be replayed against the new database file on the next
            // open, mixing in the previous state.
            if (walFile.exists()) walFile.delete()
            if (shmFile.exists()) shmFile.delete()

            AppDatabase.checkpoint(context)

            // Mark states to skip initial Seed overrides
            ServiceStateUtil.setSeededInitialData(context, true)
            // The restored data already holds a set-up profile, so onboarding is not shown again.
            ServiceStateUtil.setOnboardingComplete(context, true)

            Log.d(TAG, "Database successfully restored from $sourceUri")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore database from $sourceUri", e)
            // By this point the Room instance may already be closed, so callers should restart
            // rather than keep using the database.
            return false
        }
    }

    /**
     * Relaunches the launcher activity in a new task and exits the current process.
     */
    fun restartAppProcess(context: Context) {
        try {
            val packageManager = context.packageManager
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                val componentName = intent.component
                // Clears the existing task so the launcher activity starts fresh on top of the
                // restored data.
                val restartIntent = Intent.makeRestartActivityTask(componentName)
                context.startActivity(restartIntent)
                // Ending the process forces every in-memory singleton, including the database, to
                // reopen from the restored files. With no launch intent nothing happens.
                Runtime.getRuntime().exit(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart app process after restore", e)
        }
    }
}
