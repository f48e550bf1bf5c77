/*
 * Builds the privacy-policy row, which opens the privacy dialog through a caller-owned flag.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.PrivacyPolicyItem(
    isDarkMode: Boolean,
    showPrivacyDialog: MutableState<Boolean>
) {
    val icon = Icons.Default.Security
    val title = stringResource(id = R.string.privacy_policy_terms)
    // The tap only sets the flag to true. Showing the dialog, and resetting the flag, is left to
    // whoever observes it.
    SettingsItem(
        icon = icon,
        title = title,
        subtitle = "Offline-first data security promise",
        isDarkMode = isDarkMode,
        onClick = {
            showPrivacyDialog.value = true
        }
    )
}
