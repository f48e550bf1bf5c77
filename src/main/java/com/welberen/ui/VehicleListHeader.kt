/*
 * Draws the header row of the vehicle list, with a bold title showing the vehicle count on the
 * left and an add button on the right. The button uses the same edit state and bottom-sheet flag
 * as EditVehicleAction. It clears the vehicle first, so the sheet opens with no vehicle selected.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.welberen.R
import com.welberen.data.local.entity.Vehicle

internal class VehicleListHeader(
    private val vehicles: State<List<Vehicle>>,
    private val vehicleToEdit: MutableState<Vehicle?>,
    private val showVehicleBottomSheet: MutableState<Boolean>,
) {
    /**
     * This is a member extension on LazyItemScope, so callers must be inside a lazy list item and
     * have this header as a receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The list size is a format argument of the title string. Reading vehicles.value
            // during composition ties the title to that State, so it updates when the list
            // changes.
            Text(
                text = stringResource(R.string.my_fleet_vehicles_title, vehicles.value.size),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(
                onClick = {
                    vehicleToEdit.value = null
                    showVehicleBottomSheet.value = true
                },
            ) { Text(stringResource(R.string.add_vehicle)) }
        }
    }
}
