/*
 * Renders the dark mode switch purely from the isDarkMode argument and passes each toggle to
 * onDarkModeChange without keeping any state of its own. The switch therefore only moves once the
 * caller passes a new isDarkMode back in.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.DarkModeSettingsItem(
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit
) {
    SettingsSwitchItem(
        icon = Icons.Default.DarkMode,
        title = stringResource(R.string.dark_mode),
        subtitle = if (isDarkMode) "Elevated Dark Slate Theme (Active)" else "Light Slate Theme (Active)",
        isChecked = isDarkMode,
        isDarkMode = isDarkMode,
        onCheckedChange = { checked ->
            onDarkModeChange(checked)
        }
    )
}
