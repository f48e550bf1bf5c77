/*
 * Lists the two trip shapes the long-drop estimator prices.
 */
package com.welberen.ui

/** The long-drop estimator's two kinds of trip. */
enum class TripType {
    ONE_WAY_EMPTY_RETURN,
    TWO_WAY_ROUND_TRIP
}
