/*
 * Shows a settings row for ride notification listener access that is marked as temporarily
 * disabled. Tapping it only shows a short toast saying so; it neither requests access nor changes
 * any state.
 */
package com.welberen.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NotificationListenerSettingsItem(
    isDarkMode: Boolean,
    context: Context
) {
    SettingsItem(
        icon = Icons.Default.NotificationsActive,
        title = "Ride Notification Listener Access",
        value = "(Temporarily Disabled)",
        isDarkMode = isDarkMode,
        onClick = {
            Toast.makeText(context, "Ride Notification Listener feature is temporarily disabled", Toast.LENGTH_SHORT).show()
        }
    )
}
