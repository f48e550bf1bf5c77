/*
 * Shows a tappable settings row for the daily target with a fixed value line. Tapping only sets
 * showTargetDialog to true, leaving the dialog itself and resetting the flag to the owner of that
 * state.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.DailyTargetSettingsItem(
    isDarkMode: Boolean,
    showTargetDialog: MutableState<Boolean>
) {
    SettingsItem(
        icon = Icons.Default.TrackChanges,
        title = stringResource(R.string.daily_target_settings),
        value = "Fuel & Maintenance buffer",
        isDarkMode = isDarkMode,
        onClick = { showTargetDialog.value = true }
    )
}
