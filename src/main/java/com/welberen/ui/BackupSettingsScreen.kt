/*
 * Shows the backup settings, seeding its toggles, time, quota and last sync from ServiceStateUtil
 * once when first composed and writing each change straight back there. Local export, CSV export
 * and Drive restore run through runTask, which sets busy, does the work on the IO dispatcher, then
 * toasts the outcome. The export, file restore and CSV items and the Drive restore item ignore
 * taps while busy is set. A picked restore file waits in pendingRestore until the user confirms
 * the dialog; then the database is restored and the view model refreshed. Drive controls appear
 * only while an account is held, and changing the time or mobile-data setting reschedules the
 * daily worker through reschedule.
 */
package com.welberen.ui

import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.NetworkCell
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.welberen.R
import com.welberen.drive.GoogleDriveServiceFactory
import com.welberen.drive.GoogleDriveServiceHelper
import com.welberen.util.CsvExportUtil
import com.welberen.util.DatabaseRestoreUtil
import com.welberen.util.GoogleDriveSyncUtil
import com.welberen.util.MediaBackupUtil
import com.welberen.util.ServiceStateUtil
import com.welberen.util.WorkerUtil
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The backup sub-screen of the settings: a local full package saved where the user picks and
 * restored from a picked file, the transactions as CSV, and Google Drive backup (sign-in, daily
 * auto backup at a set time, mobile data, back up now, quota, last backup, restore).
 */
@Composable
fun BackupSettingsScreen(
    viewModel: MainViewModel,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val activeVehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    // Null means no account, and the Drive section then shows only the sign-in item; sign-in and
    // sign-out are the only writers.
    var account by remember { mutableStateOf(GoogleSignIn.getLastSignedInAccount(context)) }
    var autoBackup by remember { mutableStateOf(ServiceStateUtil.isGoogleDriveAutoBackupEnabled(context)) }
    var cellular by remember { mutableStateOf(ServiceStateUtil.isCellularBackupEnabled(context)) }
    // An hour (0–23) and minute pair; reschedule, timeLabel and the time picker all read both
    // halves from this one state.
    var backupTime by remember { mutableStateOf(ServiceStateUtil.getBackupHour(context) to ServiceStateUtil.getBackupMinute(context)) }
    // Usage and limit in bytes, taken from the stored values so something shows before the Drive
    // quota call below returns and replaces them.
    var quota by remember { mutableStateOf(ServiceStateUtil.getTotalDriveUsageBytes(context) to ServiceStateUtil.getTotalDriveQuotaBytes(context)) }
    // Read once here and again only when the storage item is tapped, so starting a backup does not
    // update the subtitle by itself.
    var lastSync by remember { mutableStateOf(ServiceStateUtil.getLastCloudSyncTimestamp(context)) }
    // A non-null value shows the confirmation dialog at the end; confirm, dismiss and cancel all
    // set it back to null.
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Shown from the main thread whichever thread the work ended on.
    fun toast(res: Int) = ContextCompat.getMainExecutor(context).execute {
        Toast.makeText(context, context.getString(res), Toast.LENGTH_SHORT).show()
    }
    // Does nothing while auto backup is off, so time or mobile-data changes then only save the
    // preference. It reads backupTime when called, so callers must update that state first.
    fun reschedule() {
        if (autoBackup) WorkerUtil.scheduleDailyDriveBackup(context, backupTime.first, backupTime.second)
    }
    /** Runs [work] off the main thread, then [after], and toasts [ok] or [failed] by its result. */
    fun runTask(ok: Int, failed: Int, after: () -> Unit = {}, work: suspend () -> Boolean) {
        busy = true
        scope.launch {
            // Any exception thrown by work counts as false, so a failure shows the failed toast
            // instead of crashing.
            val done = runCatching { withContext(Dispatchers.IO) { work() } }.getOrDefault(false)
            // Runs on the scope's thread after the work, whether it succeeded or not, and before
            // busy is cleared.
            after()
            busy = false
            toast(if (done) ok else failed)
        }
    }

    // The system save dialog suggests the name passed to launch; a null uri means the user
    // cancelled, and nothing runs.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) runTask(R.string.backup_export_done, R.string.backup_export_failed) {
            // A missing package ends the task as failed before the output document is opened.
            val pkg = MediaBackupUtil.createFullBackupPackage(context) ?: return@runTask false
            // A null output stream makes the whole chain null, so the comparison gives false;
            // otherwise the package is copied in full and the result is true.
            context.contentResolver.openOutputStream(uri)?.use { out -> pkg.inputStream().use { it.copyTo(out) } } != null
        }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) runTask(R.string.backup_csv_done, R.string.backup_export_failed) {
            // Takes whatever the two flows hold at the moment of saving, so the CSV matches the
            // loaded data, not a fresh database read.
            val rows = recentTransactions(viewModel.allIncomesFlow.value, viewModel.allExpensesFlow.value, null)
            // The same null check as the package export decides success; the text is written as
            // UTF-8 bytes.
            context.contentResolver.openOutputStream(uri)?.use { it.write(CsvExportUtil.generateCsvContent(rows).toByteArray()) } != null
        }
    }
    // Only stores the uri; a cancelled picker gives null, so no dialog appears.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> pendingRestore = uri }
    val signInLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val signedIn = runCatching { GoogleSignIn.getSignedInAccountFromIntent(result.data).result }.getOrNull()
        if (signedIn != null) {
            account = signedIn
            // An account with no email is stored as an empty string, the same value sign-out
            // writes.
            ServiceStateUtil.setSelectedGoogleAccount(context, signedIn.email ?: "")
        } else {
            toast(R.string.drive_sign_in_failed)
        }
    }

    // The Drive quota is read each time an account is present.
    LaunchedEffect(account) {
        // Signing out sets account to null, which restarts this effect; it then stops here and the
        // stored quota is left as it was.
        val signedIn = account ?: return@LaunchedEffect
        // A null quota leaves both the stored and the shown values unchanged.
        driveHelper(context, signedIn).getDriveStorageQuota()?.let {
            ServiceStateUtil.setTotalDriveUsageBytes(context, it.usageBytes)
            ServiceStateUtil.setTotalDriveQuotaBytes(context, it.totalLimitBytes)
            quota = it.usageBytes to it.totalLimitBytes
        }
    }

    // The background follows the dark-mode flag.
    Column(modifier.fillMaxSize().background(if (isDarkMode) Color(0xFF020617) else Color(0xFFF1F5F9))) {
        ScreenHeader(
            title = stringResource(R.string.backup_settings_title),
            subtitle = stringResource(R.string.backup_subtitle),
            driverName = driver?.name ?: "Driver",
            activeVehicle = activeVehicle,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onBack = onBack
        )
        // The test tag lets UI tests find the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("BackupList"),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 120.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item { SettingsSectionLabel(stringResource(R.string.backup_local_title)) }
            item {
                SettingsItem(
                    icon = Icons.Default.Save, title = stringResource(R.string.backup_export_package),
                    subtitle = stringResource(R.string.backup_local_desc), isDarkMode = isDarkMode,
                    onClick = { if (!busy) exportLauncher.launch("WelbeRen_Backup.zip") }
                )
            }
            item {
                SettingsItem(
                    icon = Icons.Default.Restore, iconTint = Color(0xFFF59E0B), title = stringResource(R.string.backup_restore_file),
                    subtitle = stringResource(R.string.backup_restore_desc), isDarkMode = isDarkMode,
                    onClick = { if (!busy) restoreLauncher.launch(arrayOf("*/*")) }
                )
            }
            item {
                SettingsItem(
                    icon = Icons.Default.Description, title = stringResource(R.string.backup_export_csv),
                    subtitle = stringResource(R.string.backup_csv_desc), isDarkMode = isDarkMode,
                    onClick = { if (!busy) csvLauncher.launch("WelbeRen_Transactions.csv") }
                )
            }
            item { SettingsSectionLabel(stringResource(R.string.drive_title)) }
            // Copying the delegated state into a local val gives a non-null account that the else
            // branch and its click lambdas can use directly.
            val signedIn = account
            if (signedIn == null) {
                item {
                    SettingsItem(
                        icon = Icons.Default.AccountCircle, title = stringResource(R.string.drive_sign_in),
                        subtitle = stringResource(R.string.drive_not_signed_in), isDarkMode = isDarkMode,
                        onClick = { signInLauncher.launch(GoogleSignIn.getClient(context, driveSignInOptions()).signInIntent) }
                    )
                }
            } else {
                item {
                    SettingsItem(
                        icon = Icons.Default.AccountCircle, title = stringResource(R.string.drive_signed_in_as, signedIn.email ?: ""),
                        value = stringResource(R.string.drive_sign_out), isDarkMode = isDarkMode,
                        onClick = {
                            GoogleSignIn.getClient(context, driveSignInOptions()).signOut()
                            ServiceStateUtil.setSelectedGoogleAccount(context, "")
                            account = null
                        }
                    )
                }
                item {
                    // Turning it off cancels the worker; turning it on schedules it through
                    // reschedule, which sees the new value because autoBackup is set first.
                    SettingsSwitchItem(
                        icon = Icons.Default.Schedule, title = stringResource(R.string.drive_auto_backup),
                        subtitle = stringResource(R.string.drive_auto_backup_desc, timeLabel(backupTime.first, backupTime.second)),
                        isChecked = autoBackup, isDarkMode = isDarkMode,
                        onCheckedChange = { on ->
                            autoBackup = on
                            ServiceStateUtil.setGoogleDriveAutoBackupEnabled(context, on)
                            if (on) reschedule() else WorkerUtil.cancelDailyDriveBackup(context)
                        }
                    )
                }
                item {
                    SettingsItem(
                        icon = Icons.Default.AccessTime, title = stringResource(R.string.drive_backup_time),
                        value = timeLabel(backupTime.first, backupTime.second), isDarkMode = isDarkMode,
                        onClick = {
                            TimePickerDialog(context, { _, h, m ->
                                ServiceStateUtil.setBackupTime(context, h, m)
                                backupTime = h to m
                                reschedule()
                            }, backupTime.first, backupTime.second, false).show()
                        }
                    )
                }
                item {
                    SettingsSwitchItem(
                        icon = Icons.Default.NetworkCell, title = stringResource(R.string.drive_cellular),
                        subtitle = stringResource(R.string.drive_cellular_desc), isChecked = cellular, isDarkMode = isDarkMode,
                        onCheckedChange = { on ->
                            cellular = on
                            ServiceStateUtil.setCellularBackupEnabled(context, on)
                            reschedule()
                        }
                    )
                }
                item {
                    SettingsItem(
                        icon = Icons.Default.CloudUpload, title = stringResource(R.string.drive_backup_now),
                        subtitle = stringResource(R.string.drive_last_sync, lastSync), isDarkMode = isDarkMode,
                        onClick = {
                            WorkerUtil.triggerImmediateDriveBackup(context)
                            toast(R.string.drive_backup_started)
                        }
                    )
                }
                item {
                    SettingsItem(
                        icon = Icons.Default.Storage, title = stringResource(R.string.drive_quota, formatBytes(quota.first), formatBytes(quota.second)),
                        subtitle = stringResource(R.string.drive_last_size, formatBytes(ServiceStateUtil.getLastBackupSizeBytes(context))),
                        isDarkMode = isDarkMode, onClick = { lastSync = ServiceStateUtil.getLastCloudSyncTimestamp(context) }
                    )
                }
                item {
                    SettingsItem(
                        icon = Icons.Default.CloudDownload, iconTint = Color(0xFFF59E0B), title = stringResource(R.string.drive_restore),
                        subtitle = stringResource(R.string.backup_restore_desc), isDarkMode = isDarkMode,
                        onClick = {
                            if (!busy) runTask(R.string.backup_restore_done, R.string.drive_no_backup, viewModel::refresh) {
                                val helper = driveHelper(context, signedIn)
                                // If Drive holds no backup file, the task ends as failed.
                                val latest = helper.searchLatestBackupFile() ?: return@runTask false
                                // A fixed cache path, so each restore overwrites the previous
                                // download.
                                val target = File(context.cacheDir, "drive_restore_download.zip")
                                // Because && short-circuits, the restore runs only after a
                                // download that returned true.
                                helper.downloadBackupFile(latest.id, target) &&
                                    GoogleDriveSyncUtil.restoreCloudDataFromUri(context, Uri.fromFile(target))
                            }
                        }
                    )
                }
            }
        }
    }

    // Shown while a picked file waits for confirmation; pendingRestore is cleared before the work
    // starts, so the dialog closes at once.
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text(stringResource(R.string.backup_restore_confirm_title)) },
            text = { Text(stringResource(R.string.backup_restore_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    busy = true
                    scope.launch {
                        // The restore runs on the IO dispatcher; busy blocks the other guarded
                        // actions until it ends.
                        val done = withContext(Dispatchers.IO) { DatabaseRestoreUtil.restoreDatabaseFromUri(context, uri) }
                        // The view model reads the restored database from here on.
                        viewModel.refresh()
                        busy = false
                        toast(if (done) R.string.backup_restore_done else R.string.backup_restore_failed)
                    }
                }) { Text(stringResource(R.string.backup_restore), color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text(stringResource(R.string.settings_cancel)) } }
        )
    }
}

/**
 * Default sign-in plus the email address and the DRIVE_FILE scope, used for both signing in and
 * signing out.
 */
private fun driveSignInOptions(): GoogleSignInOptions =
    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(Scope(DriveScopes.DRIVE_FILE))
        .build()

/** A Drive helper for the signed-in account, as DriveAutoBackupWorker builds it. */
private fun driveHelper(context: Context, account: GoogleSignInAccount): GoogleDriveServiceHelper {
    // The credential asks for the same single DRIVE_FILE scope that sign-in requested.
    val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_FILE))
    // Uses the email when present, otherwise the Android account's name.
    credential.selectedAccountName = account.email ?: account.account?.name
    return GoogleDriveServiceHelper(GoogleDriveServiceFactory.createDriveService(credential))
}

/** "02:15 AM" style, with ASCII digits on every device. */
private fun timeLabel(hour: Int, minute: Int): String =
    "%02d:%02d %s".format(Locale.US, if (hour == 0 || hour == 12) 12 else hour % 12, minute, if (hour >= 12) "PM" else "AM")

/**
 * Binary units with 1024 steps: 1572864 bytes gives "1.5 MB", 2048 gives "2 KB", 0 gives "0 KB",
 * and anything from 1073741824 up is shown in GB.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f GB".format(Locale.US, bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f MB".format(Locale.US, bytes / (1L shl 20).toDouble())
    else -> "%.0f KB".format(Locale.US, bytes / 1024.0)
}
