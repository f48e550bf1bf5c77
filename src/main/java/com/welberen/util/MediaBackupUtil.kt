package com.welberen.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.welberen.data.local.AppDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object MediaBackupUtil {

    private const val TAG = "MediaBackupUtil"

    /**
     * Copies a selected image (from a content URI) into internal app storage.
     * Images are scaled down to at most 1024x1024 and stored as JPEG at 75% quality.
     * Returns the new file URI, or the source URI if saving failed.
     */
    fun saveMediaToInternalStorage(context: Context, sourceUri: Uri, fileNamePrefix: String): String {
        return try {
            val stream: InputStream? = context.contentResolver.openInputStream(sourceUri)
            // A source that can't be opened is passed back unchanged.
            if (stream == null) {
                return sourceUri.toString()
            }

            // Decode bitmap
            val originalBitmap = BitmapFactory.decodeStream(stream)
            // Decoding consumes the stream, so the raw-copy fallback below has to open the URI
            // again.
            stream.close()

            if (originalBitmap == null) {
                // Fallback: copy the raw stream when it can't be decoded
                val outFile = File(context.filesDir, "${fileNamePrefix}_${System.currentTimeMillis()}.jpg")
                context.contentResolver.openInputStream(sourceUri).use { inStream ->
                    if (inStream != null) {
                        FileOutputStream(outFile).use { outStream ->
                            inStream.copyTo(outStream)
                        }
                    }
                }
                return Uri.fromFile(outFile).toString()
            }

            // Scale to a maximum dimension of 1024x1024
            val maxDimension = 1024
            val width = originalBitmap.width
            val height = originalBitmap.height
            val scaledBitmap = if (width > maxDimension || height > maxDimension) {
                // The aspect ratio is kept. For example, 4000x3000 gives a ratio of 0.256 and a
                // result of 1024x768.
                val ratio = Math.min(maxDimension.toFloat() / width, maxDimension.toFloat() / height)
                val scaledWidth = Math.round(width * ratio)
                val scaledHeight = Math.round(height * ratio)
                Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true)
            } else {
                originalBitmap
            }

            // Create persistent file in filesDir
            val fileName = "${fileNamePrefix}_${System.currentTimeMillis()}.jpg"
            val outFile = File(context.filesDir, fileName)

            FileOutputStream(outFile).use { outStream ->
                // Compress into JPEG with 75% quality
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream)
            }

            // The original is only distinct from the scaled bitmap when scaling happened. Checking
            // this first keeps the same bitmap from being recycled twice.
            if (scaledBitmap != originalBitmap) {
                scaledBitmap.recycle()
            }
            originalBitmap.recycle()

            Uri.fromFile(outFile).toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save compressed media", e)
            sourceUri.toString()
        }
    }

    /**
     * Builds a compressed ZIP offline package combining:
     * 1. db/app_tuktuk_database (Room database file)
     * 2. prefs/preferences.json (SharedPreferences state exported as JSON)
     * 3. media/ folder (jpg, jpeg and png images from internal app storage)
     *
     * @return The created ZIP file, or null if creation failed.
     */
    fun createFullBackupPackage(context: Context): File? {
        return try {
            // Flush database WAL transactions before zipping database file
            AppDatabase.checkpoint(context)

            val dbFile = context.getDatabasePath("app_tuktuk_database")
            // A zero-length database file is treated the same as a missing one.
            if (!dbFile.exists() || dbFile.length() == 0L) {
                Log.e(TAG, "Source Room Database file does not exist")
                return null
            }

            val syncDir = File(context.cacheDir, "cloud_sync")
            if (!syncDir.exists()) syncDir.mkdirs()

            // The name is fixed, so each backup overwrites the previous package in the cache.
            val zipFile = File(syncDir, "WelbeRen_Drive_Backup_Package.zip")

            ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                // 1. Add database
                zipOut.putNextEntry(ZipEntry("db/app_tuktuk_database"))
                FileInputStream(dbFile).use { inStream ->
                    inStream.copyTo(zipOut)
                }
                zipOut.closeEntry()

                // 2. Add preferences.json
                val prefsJson = ServiceStateUtil.exportPreferencesToJson(context)
                zipOut.putNextEntry(ZipEntry("prefs/preferences.json"))
                zipOut.write(prefsJson.toByteArray(Charsets.UTF_8))
                zipOut.closeEntry()

                // 3. Add media files folder
                val mediaFiles = context.filesDir.listFiles { file ->
                    file.isFile && (file.extension.equals("jpg", ignoreCase = true) ||
                            file.extension.equals("jpeg", ignoreCase = true) ||
                            file.extension.equals("png", ignoreCase = true))
                } ?: emptyArray()

                for (media in mediaFiles) {
                    zipOut.putNextEntry(ZipEntry("media/${media.name}"))
                    FileInputStream(media).use { inStream ->
                        inStream.copyTo(zipOut)
                    }
                    zipOut.closeEntry()
                }
            }

            Log.d(TAG, "Successfully created full backup package: ${zipFile.length()} bytes")
            zipFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create full backup package", e)
            null
        }
    }

    /**
     * Extracts a backup package ZIP into the database location and internal storage.
     * Files that aren't a readable ZIP are restored as a plain database backup.
     */
    fun extractBackupPackage(context: Context, packageFile: File): Boolean {
        return try {
            // Check whether the file is a ZIP package with at least one entry
            val isZipPackage = try {
                // An empty ZIP or a file that isn't a ZIP fails this probe and takes the legacy
                // restore path.
                ZipInputStream(FileInputStream(packageFile)).use { zipIn ->
                    zipIn.nextEntry != null
                }
            } catch (e: Exception) {
                false
            }

            if (!isZipPackage) {
                // Fallback legacy restore method
                return DatabaseRestoreUtil.restoreDatabaseFromUri(context, Uri.fromFile(packageFile))
            }

            // Close database
            AppDatabase.closeAndResetInstance()

            val targetDb = context.getDatabasePath("app_tuktuk_database")
            val parentDir = targetDb.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }

            ZipInputStream(FileInputStream(packageFile)).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    val name = entry.name
                    when {
                        // Both the packaged path and a bare top-level database entry are accepted.
                        name == "db/app_tuktuk_database" || name == "app_tuktuk_database" -> {
                            FileOutputStream(targetDb).use { fos ->
                                zipIn.copyTo(fos)
                            }
                        }
                        name.startsWith("media/") -> {
                            val cleanName = name.substringAfter("media/")
                            if (cleanName.isNotBlank()) {
                                val targetImg = File(context.filesDir, cleanName)
                                // Skip entries that would resolve outside filesDir
                                val filesDirPath = context.filesDir.canonicalPath + File.separator
                                if (targetImg.canonicalPath.startsWith(filesDirPath)) {
                                    FileOutputStream(targetImg).use { fos ->
                                        zipIn.copyTo(fos)
                                    }
                                }
                            }
                        }
                        name == "prefs/preferences.json" -> {
                            // Reads only up to the end of the current entry.
                            val prefsJson = zipIn.bufferedReader(Charsets.UTF_8).readText()
                            ServiceStateUtil.importPreferencesFromJson(context, prefsJson)
                        }
                    }
                    // Skips any unread remainder, including entries that matched no branch.
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }

            // Delete WAL tails to maintain DB integrity
            val walFile = File(targetDb.path + "-wal")
            val shmFile = File(targetDb.path + "-shm")
            if (walFile.exists()) walFile.delete()
            if (shmFile.exists()) shmFile.delete()

            // Checkpoint the restored database
            AppDatabase.checkpoint(context)

            // Mark initial data as seeded and onboarding as complete
            ServiceStateUtil.setSeededInitialData(context, true)
            ServiceStateUtil.setOnboardingComplete(context, true)

            Log.d(TAG, "Backup package successfully extracted and restored")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract backup package", e)
            false
        }
    }
}
