/*
 * Builds the notification-permissions row, whose tap opens the system notification settings page
 * for this app.
 */
package com.welberen.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.NotificationPermissionsItem(
    isDarkMode: Boolean,
    context: Context
) {
    val icon = Icons.Default.Notifications
    val title = stringResource(id = R.string.notification_permissions)
    SettingsItem(
        icon = icon,
        title = title,
        subtitle = "For ride-hailing app alerts & SMS entry",
        isDarkMode = isDarkMode,
        onClick = {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // The package extra selects which app's notification page the system shows. Here
                // it is this app, taken from the context.
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                // The new-task flag allows starting from a context that may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    )
}
