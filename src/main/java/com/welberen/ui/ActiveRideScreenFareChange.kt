package com.welberen.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds the screen's fare limits, rates and state holders so each fare change reaches handleFareChange
 * with them; a null fare is passed through as is.
 */
internal class ActiveRideScreenFareChange(
  private val context: Context,
  private val viewModel: MainViewModel,
  private val maxBaseFare: Double,
  private val defaultBaseFare: Double,
  private val currentBaseFare: Double,
  private val isCapped: Boolean,
  private val nightMultiplier: Double,
  private val showFareDialog: MutableState<Boolean>,
  private val activeVehicle: State<*>,
  private val waitingMinutes: State<Int>,
  private val rideStartMillis: State<Long?>,
  private val isTrackingActive: State<Boolean>,
  private val distanceKm: State<Double?>,
  private val chargeTitles: State<Set<String>>
) : (Double?) -> Unit {

  override fun invoke(fare: Double?) {
    handleFareChange(
      context, viewModel, maxBaseFare, defaultBaseFare, currentBaseFare, isCapped, nightMultiplier,
      showFareDialog, activeVehicle, waitingMinutes, rideStartMillis, isTrackingActive, distanceKm, chargeTitles, fare
    )
  }
}
