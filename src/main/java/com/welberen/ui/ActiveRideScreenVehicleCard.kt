/*
 * Captures fare, rate, vehicle and callback values so that a later call with a composer renders
 * vehicleCardContent with them, forwarding the stored flags and incoming bits unchanged.
 */
package com.welberen.ui

import androidx.compose.runtime.Composer
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType

internal class ActiveRideScreenVehicleCard(
  private val fare: Double,
  private val startMillis: Long,
  private val baseFare: Double,
  private val perKmRate: Double,
  private val waitingRatePerHour: Double,
  private val label: String,
  private val vehicle: Vehicle?,
  private val onDismiss: () -> Unit,
  private val onSelect: (VehicleType) -> Unit,
  private val flags1: Int,
  private val flags2: Int
) : (Composer?, Int) -> Unit {

  override fun invoke(composer: Composer?, changed: Int) {
    // Several adjacent parameters are Doubles, so the compiler would not catch two of them being
    // swapped here.
    vehicleCardContent(
      fare, startMillis, baseFare, perKmRate, waitingRatePerHour, label, vehicle, onDismiss, onSelect,
      flags1, flags2, composer, changed
    )
  }
}
