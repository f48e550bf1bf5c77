/*
 * Draws two Material tabs that read and write one shared MutableIntState, so the selection lives
 * with whoever owns that state. Index 0 is the vehicle reminders tab and index 1 the digital
 * wallet tab, and the selected tab's label is drawn bold.
 */
package com.welberen.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.welberen.R

internal class GarageTabsContent(
    private val selectedTabIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Clicking writes this tab's fixed index into the shared state, and reading intValue here
        // makes both tabs recompose when it changes.
        Tab(
            selected = selectedTabIndex.intValue == 0,
            onClick = { selectedTabIndex.intValue = 0 },
            text = { Text(stringResource(R.string.tab_vehicle_reminders), fontWeight = if (selectedTabIndex.intValue == 0) FontWeight.Bold else FontWeight.Normal) }
        )
        Tab(
            selected = selectedTabIndex.intValue == 1,
            onClick = { selectedTabIndex.intValue = 1 },
            text = { Text(stringResource(R.string.tab_digital_wallet), fontWeight = if (selectedTabIndex.intValue == 1) FontWeight.Bold else FontWeight.Normal) }
        )
    }
}
