/*
 * Click handler that puts its vehicle into the shared edit state and then raises the flag that
 * shows the vehicle bottom sheet.
 */
package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.Vehicle

internal class EditVehicleAction(
    private val vehicle: Vehicle,
    private val vehicleToEdit: MutableState<Vehicle?>,
    private val showVehicleBottomSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vehicleToEdit.value = vehicle
        showVehicleBottomSheet.value = true
    }
}
