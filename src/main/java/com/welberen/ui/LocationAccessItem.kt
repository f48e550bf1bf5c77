/*
 * Builds a switch row for background location whose state lives in a caller-owned MutableState.
 * Toggling it writes the new value and then opens the system location-source settings.
 */
package com.welberen.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.LocationAccessItem(
    isDarkMode: Boolean,
    context: Context,
    isBackgroundLocationEnabled: MutableState<Boolean>
) {
    val icon = Icons.Default.LocationOn
    val title = stringResource(id = R.string.background_location_access)
    // The switch shows only the stored flag. Toggling sets the flag to the requested value before
    // settings open, and nothing here reads the real location setting back.
    SettingsSwitchItem(
        icon = icon,
        title = title,
        subtitle = "Crucial for offline meter",
        isChecked = isBackgroundLocationEnabled.value,
        isDarkMode = isDarkMode,
        onCheckedChange = { isChecked ->
            isBackgroundLocationEnabled.value = isChecked
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                // The new-task flag lets the launch work from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    )
}
