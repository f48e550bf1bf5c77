package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

private class SmartBucketsItem(
    private val isDarkMode: Boolean,
    private val showBucketsDialog: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val icon = Icons.Default.PieChart
        val title = stringResource(id = R.string.smart_bucket_allocations)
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
}
