/*
 * Builds the settings-list row for cloud backup, whose subtitle summarizes the current auto-backup
 * state, and whose tap opens the backup sub-screen by setting a flag the caller owns. The sign-in
 * account, auto-backup flag and schedule are read again on every recomposition, so the label
 * follows changes made elsewhere.
 */
package com.welberen.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.welberen.R
import com.welberen.util.ServiceStateUtil
import java.util.Locale

@Composable
fun LazyItemScope.BackupSettingsItem(
    context: Context,
    isDarkMode: Boolean,
    showBackupSubScreen: MutableState<Boolean>
) {
    val googleAccount = GoogleSignIn.getLastSignedInAccount(context)
    val isAutoEnabled = ServiceStateUtil.isGoogleDriveAutoBackupEnabled(context)
    val backupHour = ServiceStateUtil.getBackupHour(context)
    val backupMinute = ServiceStateUtil.getBackupMinute(context)
    val amPm = if (backupHour >= 12) "PM" else "AM"
    // Converts the 24-hour value to a 12-hour clock, with 0 and 12 both shown as 12. For example,
    // 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM.
    val displayHour = if (backupHour == 0 || backupHour == 12) 12 else backupHour % 12
    // Locale.US keeps the digits ASCII whatever the device locale is. For example, hour 0 and
    // minute 5 give "12:05 AM".
    val timeLabel = "%02d:%02d %s".format(Locale.US, displayHour, backupMinute, amPm)

    val icon = Icons.Default.CloudSync
    val iconTint = Color(0xFF10B981)
    val title = stringResource(id = R.string.backup_settings_title)
    // The active summary needs both the enabled flag and a signed-in account, so either one
    // missing falls back to the setup hint.
    val subtitle = if (isAutoEnabled && googleAccount != null) {
        "✓ Auto Backup Active (${googleAccount.email} @ $timeLabel)"
    } else {
        "Tap to configure Google Drive cloud backup, time schedule & local exports"
    }
    SettingsItem(
        icon = icon,
        iconTint = iconTint,
        title = title,
        subtitle = subtitle,
        isDarkMode = isDarkMode,
        onClick = {
            showBackupSubScreen.value = true
        }
    )
}
