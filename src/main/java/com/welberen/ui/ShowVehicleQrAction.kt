/*
 * Click handler that stores its vehicle in shared state as the vehicle whose QR view should be
 * shown.
 */
package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.Vehicle

internal class ShowVehicleQrAction(
    private val vehicle: Vehicle,
    private val vehicleForQrView: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        vehicleForQrView.value = vehicle
    }
}
