/*
 * Builds the smart-bucket row, whose tap opens the allocation dialog by setting a caller-owned
 * flag.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.SmartBucketsItem(
    isDarkMode: Boolean,
    showBucketsDialog: MutableState<Boolean>
) {
    val icon = Icons.Default.PieChart
    val title = stringResource(id = R.string.smart_bucket_allocations)
    // The subtitle is fixed text and is not computed from the user's current allocations.
    SettingsItem(
        icon = icon,
        title = title,
        subtitle = "45/25/30 sliders",
        isDarkMode = isDarkMode,
        onClick = {
            showBucketsDialog.value = true
        }
    )
}
