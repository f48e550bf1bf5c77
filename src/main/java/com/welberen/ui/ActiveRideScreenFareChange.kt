package com.welberen.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds the screen's location, zoom and state holders so each fare change reaches handleFareChange
 * with them; a null fare is passed through as is.
 */
internal class ActiveRideScreenFareChange(
  private val context: Context,
  private val viewModel: MainViewModel,
  private val lat: Double,
  private val lng: Double,
  private val accuracy: Double,
  private val enabled: Boolean,
  private val zoom: Double,
  private val state1: MutableState<Boolean>,
  private val state2: State<*>,
  private val state3: State<Int>,
  private val state4: State<Long?>,
  private val state5: State<Boolean>,
  private val state6: State<Double?>,
  private val state7: State<Set<String>>
) : (Double?) -> Unit {

  override fun invoke(fare: Double?) {
    handleFareChange(
      context, viewModel, lat, lng, accuracy, enabled, zoom,
      state1, state2, state3, state4, state5, state6, state7, fare
    )
  }
}
