/*
 * Renders a full-width clickable card as a lazy list item, and tapping it sets the shared flag
 * that shows the maintenance screen. The card's body comes from MaintenanceCardContent, which gets
 * the same active-vehicle state and flag.
 */
package com.welberen.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welberen.data.local.entity.Vehicle

internal class MaintenanceCardItem(
    private val showMaintenanceScreen: MutableState<Boolean>,
    private val activeVehicle: State<Vehicle?>,
) {
    /**
     * This is a member extension on LazyItemScope, so it can only be called inside a lazy list
     * item with this object as a receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Zero elevation and a null border leave the card flat with no outline, so only its
        // container color sets it apart.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showMaintenanceScreen.value = true }
                .testTag("OpenMaintenanceCard"),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF0F172A),
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
            border = null,
        ) {
            // It passes the State objects rather than their current values, so the content reads
            // them itself.
            MaintenanceCardContent(
                activeVehicle = activeVehicle,
                showMaintenanceScreen = showMaintenanceScreen,
            )
        }
    }
}
