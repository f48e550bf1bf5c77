/*
 * Backs up and restores files in one named Drive folder, running each public call on the IO
 * dispatcher. Upload and search both resolve the folder through getOrCreateBackupFolder, which
 * finds it by name and creates it if it is missing. Upload then looks for a same-named file in
 * that folder to choose between update and create. Search lists the folder newest first and picks
 * a backup-like file, and download streams a file id into a local file. Errors are caught and
 * returned as null, false or Result.failure instead of being thrown.
 */
package com.welberen.drive

import android.util.Log
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleDriveServiceHelper(private val driveService: Drive) {

    /**
     * Matched exactly by getFileIdByName, so changing it makes the next run create a fresh folder
     * and stop seeing older backups.
     */
    private val folderName = "WelbeRen Backups"

    suspend fun getDriveStorageQuota(): DriveQuotaInfo? = withContext(Dispatchers.IO) {
        try {
            val about = driveService.about().get()
                .setFields("storageQuota")
                .execute()

            // A response without storageQuota yields null, the same result the catch block gives
            // on error.
            val quota = about.storageQuota ?: return@withContext null
            val total = quota.limit ?: 0L
            val used = quota.usage ?: 0L
            // E.g. limit 100 and usage 30 give free 70; a missing limit (0) or usage above the
            // limit gives 0 rather than a negative value.
            val free = if (total > used) total - used else 0L

            DriveQuotaInfo(used, total, free)
        } catch (e: Exception) {
            Log.e("GoogleDriveHelper", "getDriveStorageQuota error: ${e.message}", e)
            null
        }
    }

    /**
     * Searches drive for the latest backup file inside the WelbeRen Backups folder.
     */
    suspend fun searchLatestBackupFile(): DriveBackupFileInfo? = withContext(Dispatchers.IO) {
        try {
            // Searching can create an empty folder as a side effect; null here means lookup and
            // creation both failed, and the query then falls back to name matching across the
            // whole drive.
            val folderId = getOrCreateBackupFolder()
            // Search for any file in the backup folder, or by name if there is no folder
            val query = if (folderId != null) {
                "'$folderId' in parents and trashed = false"
            } else {
                "trashed = false and (name contains 'app_tuktuk_database' or name contains 'WelbeRen')"
            }

            // Results come newest first, so firstOrNull below picks the most recent match; only
            // the single page this call returns is examined.
            val result = driveService.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(id, name, modifiedTime, size)")
                .setOrderBy("modifiedTime desc")
                .execute()

            // Take the most recently modified file that looks like a backup, else the most recent file.
            val latestFile = result.files.firstOrNull { it.name.endsWith(".db") || it.name.endsWith(".zip") || it.name == "app_tuktuk_database" || it.name.contains("WelbeRen") }
                ?: result.files.firstOrNull()

            // A missing name or time falls back to a default name or the current time, and a
            // missing size falls back to 0.
            if (latestFile != null) {
                DriveBackupFileInfo(
                    latestFile.id,
                    latestFile.name ?: "WelbeRen_Backup.db",
                    latestFile.modifiedTime?.value ?: System.currentTimeMillis(),
                    latestFile.getSize() ?: 0L
                )
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Downloads a remote backup file from Drive into a target file on disk.
     */
    suspend fun downloadBackupFile(fileId: String, targetFile: java.io.File): Boolean = withContext(Dispatchers.IO) {
        try {
            // FileOutputStream empties an existing target on open, so a failed download leaves it
            // truncated or partial; use still closes the stream.
            FileOutputStream(targetFile).use { outputStream ->
                driveService.files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Uploads a local file into the WelbeRen Backups folder on Drive.
     */
    suspend fun uploadBackupFile(localFile: java.io.File, mimeType: String = "application/x-sqlite3"): Result<String> = withContext(Dispatchers.IO) {
        try {
            val parentFolderId = getOrCreateBackupFolder()
            // Matching by exact local name means repeated uploads of one name replace a single
            // Drive file instead of adding copies.
            val existingFileId = getFileIdByName(localFile.name, parentFolderId)

            val fileMetadata = File()
            fileMetadata.name = localFile.name

            if (parentFolderId != null) {
                fileMetadata.parents = listOf(parentFolderId)
            }

            val mediaContent = FileContent(mimeType, localFile)

            // Update passes null metadata, so only the content changes; the name and parents in
            // fileMetadata apply only on create.
            if (existingFileId != null) {
                // Update existing file
                val updatedFile = driveService.files().update(existingFileId, null, mediaContent).execute()
                Result.success(updatedFile.id)
            } else {
                // Create new file
                val uploadedFile = driveService.files().create(fileMetadata, mediaContent).execute()
                Result.success(uploadedFile.id)
            }
        } catch (e: Exception) {
            Log.e("GoogleDriveHelper", "Upload failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Gets or creates "WelbeRen Backups" folder in Google Drive.
     */
    private fun getOrCreateBackupFolder(): String? {
        // The parent is null, so this searches the whole drive.
        val existingFolderId = getFileIdByName(folderName, null, "application/vnd.google-apps.folder")
        if (existingFolderId != null) {
            return existingFolderId
        }

        return try {
            val folderMetadata = File()
            folderMetadata.name = folderName
            folderMetadata.mimeType = "application/vnd.google-apps.folder"

            // Only the id is requested because it is the only field read.
            val createdFolder = driveService.files().create(folderMetadata)
                .setFields("id")
                .execute()

            createdFolder.id
        } catch (e: Exception) {
            Log.e("GoogleDriveHelper", "getOrCreateBackupFolder error: ${e.message}", e)
            null
        }
    }

    private fun getFileIdByName(name: String, parentId: String? = null, mimeType: String? = null): String? {
        // Escape backslashes and quotes so the name stays a single query literal
        val escapedName = name.replace("\\", "\\\\").replace("'", "\\'")
        var query = "name = '$escapedName' and trashed = false"
        // A blank parent or "root" adds no parent clause, so the search spans the whole drive.
        if (!parentId.isNullOrBlank() && parentId != "root") {
            query += " and '$parentId' in parents"
        }
        if (!mimeType.isNullOrBlank()) {
            query += " and mimeType = '$mimeType'"
        }
        return try {
            val result = driveService.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute()
            // No order is set, so with several matches whichever Drive lists first is returned.
            result.files.firstOrNull()?.id
        } catch (e: Exception) {
            Log.e("GoogleDriveHelper", "getFileIdByName error for $name: ${e.message}", e)
            null
        }
    }
}
