/*
 * Click handler that stores its vehicle in shared state as the pending deletion target; it deletes
 * nothing itself.
 */
package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.Vehicle

internal class DeleteVehicleAction(
    private val vehicle: Vehicle,
    private val vehicleToDelete: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        vehicleToDelete.value = vehicle
    }
}
