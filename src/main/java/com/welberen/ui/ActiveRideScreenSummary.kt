/*
 * Packs every value the active-ride summary needs into one object that can be called as a
 * composable function. When invoked with a composer and change bits, it hands all stored values,
 * unaltered and in a fixed order, to activeRideSummaryContent.
 */
package com.welberen.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class ActiveRideScreenSummary(
  private val title: String,
  private val timeText: String,
  private val waitingText: String,
  private val distanceKm: Double,
  private val speedText: String,
  private val status: String,
  private val driverName: String?,
  private val startTimeMillis: Long,
  private val fare: Double,
  private val distanceFare: Double,
  private val waitingFare: Double,
  private val baseFare: Double,
  private val nightSurcharge: Double,
  private val note: String?,
  private val onClick: (String) -> Unit,
  private val modifier: Modifier,
  private val flags1: Int,
  private val flags2: Int,
  private val flags3: Int
) : (Composer?, Int) -> Unit {

  override fun invoke(composer: Composer?, changed: Int) {
    // The arguments are positional and must follow activeRideSummaryContent's parameter order; the
    // three flag ints and changed pass through untouched.
    activeRideSummaryContent(
      title, timeText, waitingText, distanceKm, speedText, status, driverName,
      startTimeMillis, fare, distanceFare, waitingFare, baseFare, nightSurcharge, note, onClick, modifier,
      flags1, flags2, flags3, composer, changed
    )
  }
}
