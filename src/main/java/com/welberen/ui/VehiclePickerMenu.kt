/*
 * Renders one dropdown row per vehicle in the list state. Clicking a row calls the view model with
 * that vehicle's id, then clears the shared boolean state that the caller also holds.
 */
package com.welberen.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.welberen.data.local.entity.Vehicle

/**
 * Estimator vehicle picker: picking a vehicle makes it the active one and hides the picker.
 */
class VehiclePickerMenu(
    private val vehicles: State<List<Vehicle>>,
    private val viewModel: MainViewModel,
    private val showVehiclePickerInCard: MutableState<Boolean>,
) {
    /**
     * A ColumnScope extension, so it can only be called inside column content such as a dropdown
     * menu. Reading vehicles.value makes it recompose when the list changes.
     */
    @Composable
    fun ColumnScope.Content() {
        // An empty list renders no rows. Each click lambda is remembered per viewModel and
        // vehicle, and is rebuilt only when either key changes.
        vehicles.value.forEach { vehicle ->
            val onSelectVehicle =
                remember(viewModel, vehicle) {
                    {
                        viewModel.setActiveVehicle(vehicle.id)
                        // Writing this MutableState recomposes every composable that reads it.
                        showVehiclePickerInCard.value = false
                    }
                }
            // The icon's painter and content description both come from the vehicle's type.
            DropdownMenuItem(
                text = { vehicle.dropdownItemText() },
                onClick = onSelectVehicle,
                leadingIcon = {
                    Image(
                        painter = painterResource(vehicle.vehicleType.iconResId),
                        contentDescription = vehicle.vehicleType.displayName,
                        modifier = Modifier.size(28.dp)
                    )
                },
            )
        }
    }
}
