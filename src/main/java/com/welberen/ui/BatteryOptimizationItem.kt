/*
 * Builds the battery-optimization row, whose tap sends the user to the system list of apps exempt
 * from battery optimization so that background work is not restricted.
 */
package com.welberen.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.BatteryOptimizationItem(
    isDarkMode: Boolean,
    context: Context
) {
    val icon = Icons.Default.BatterySaver
    val title = stringResource(id = R.string.battery_optimization)
    SettingsItem(
        icon = icon,
        title = title,
        subtitle = "Must be unrestricted for background tracking",
        isDarkMode = isDarkMode,
        onClick = {
            try {
                // This opens the system-wide exemption list, not a prompt for this app, so the
                // user still has to find the app there themselves.
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    // The flag is needed because the given context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Any exception from the launch, such as no activity handling the action, becomes
                // a short toast instead of a crash.
                Toast.makeText(context, "Battery Settings not available on this device", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
