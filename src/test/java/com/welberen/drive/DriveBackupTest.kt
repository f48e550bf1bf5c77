/*
 * Runs Drive backup and restore against a local Drive server, with the service factory pointed at
 * it through a system property and sign-in supplied by a shadow. The steps depend on their order.
 * The worker first fails with no account, then a manual backup creates the folder and package. The
 * daily worker then rewrites that same package. Finally the newest package is found, downloaded
 * and unpacked back into the emptied database.
 */
package com.welberen.drive

import android.content.ComponentName
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.Customer
import com.welberen.stubs.DriveServer
import com.welberen.stubs.ShadowGoogleSignIn
import com.welberen.util.GoogleDriveSyncUtil
import com.welberen.util.ServiceStateUtil
import com.welberen.worker.DriveAutoBackupWorker
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val email = "driver@example.com"

    @After
    fun clearDriveUrl() {
        System.clearProperty(GoogleDriveServiceFactory.ROOT_URL_PROPERTY)
    }

    /**
     * Builds the worker's parameters by hand, with a direct executor so its work runs on the
     * calling thread. The progress and foreground updaters throw if used, and doWork is called
     * directly instead of being scheduled.
     */
    private suspend fun dailyBackup(): ListenableWorker.Result {
        val direct = Executor { it.run() }
        return DriveAutoBackupWorker(context, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, direct, WorkManagerTaskExecutor(direct),
            WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> error("unused") },
            ForegroundUpdater { _, _, _ -> error("unused") })).doWork()
    }

    @Test
    fun backupUploadsThenUpdatesTheSameFileAndRestoreBringsTheDataBack() = runBlocking {
        DriveServer().use { drive ->
            System.setProperty(GoogleDriveServiceFactory.ROOT_URL_PROPERTY, drive.rootUrl)
            // No account is signed in yet, so the daily backup fails.
            assertEquals(ListenableWorker.Result.failure(), dailyBackup())
            ShadowGoogleSignIn.signIn(email, Scope(DriveScopes.DRIVE_FILE))
            val customers = AppDatabase.getDatabase(context).customerDao()
            customers.insertCustomer(Customer(name = "Nimal"))

            // Back up now, then the daily backup: one folder, one package, replaced in place
            assertTrue(GoogleDriveSyncUtil.syncCurrentDataToCloud(context, email) != null)
            // single fails unless exactly one file carries the package name.
            val backup = drive.files.values.single { it.name == "WelbeRen_Drive_Backup_Package.zip" }
            assertEquals("WelbeRen Backups", drive.files.getValue(backup.parents.single()).name)
            val firstPackage = backup.content
            customers.insertCustomer(Customer(name = "Kamal"))
            assertEquals(ListenableWorker.Result.success(), dailyBackup())
            // There are still only the folder and the package: the second backup replaced the
            // package's bytes in place instead of adding a file.
            assertEquals(2, drive.files.size)
            assertFalse(firstPackage.contentEquals(backup.content))
            // The size recorded for the last backup equals the bytes uploaded.
            assertEquals(backup.content.size.toLong(), ServiceStateUtil.getLastBackupSizeBytes(context))

            // Restore: the latest backup is downloaded and unpacked over the emptied database
            customers.getAllCustomers().first().forEach { customers.deleteCustomer(it) }
            val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_FILE))
            credential.selectedAccountName = email
            val helper = GoogleDriveServiceHelper(GoogleDriveServiceFactory.createDriveService(credential))
            // The reported quota usage equals the package's size.
            assertEquals(DriveQuotaInfo(backup.content.size.toLong(), 15_000_000_000L), helper.getDriveStorageQuota())
            val latest = helper.searchLatestBackupFile()!!
            val download = File(context.cacheDir, latest.name)
            assertTrue(helper.downloadBackupFile(latest.id, download))
            // No launcher activity, so the restart after a restore does not end the test's process
            shadowOf(context.packageManager).removeActivity(ComponentName(context, "com.welberen.MainActivity"))
            assertTrue(GoogleDriveSyncUtil.restoreCloudDataFromUri(context, Uri.fromFile(download)))

            val restored = AppDatabase.getDatabase(context).customerDao().getAllCustomers().first()
            // Both customers come back, in their original order.
            assertEquals(listOf("Nimal", "Kamal"), restored.map { it.name })
            // The sync time is stored as a formatted string: two-digit day, three-letter month,
            // four-digit year, then 12-hour time with AM or PM.
            assertTrue(ServiceStateUtil.getLastCloudSyncTimestamp(context).matches(Regex("\\d\\d \\w{3} \\d{4}, \\d\\d:\\d\\d [AP]M")))
            // A backup that can't be read is a failed restore, not the earlier package again
            assertFalse(GoogleDriveSyncUtil.restoreCloudDataFromUri(context, Uri.fromFile(File(context.cacheDir, "missing.zip"))))
        }
    }
}
