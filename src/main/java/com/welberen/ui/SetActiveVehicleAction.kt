/*
 * Click handler that asks the MainViewModel to make its vehicle the active one, passing only the
 * vehicle's id.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Vehicle

internal class SetActiveVehicleAction(
    private val viewModel: MainViewModel,
    private val vehicle: Vehicle,
) : () -> Unit {
    override fun invoke() {
        viewModel.setActiveVehicle(vehicle.id)
    }
}
