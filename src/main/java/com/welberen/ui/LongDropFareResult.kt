package com.welberen.ui

/**
 * Result of a long-drop fare calculation.
 */
data class LongDropFareResult(
    val tripType: TripType,
    val distanceKm: Double,
    val waitingHours: Double,
    val totalDistanceKm: Double,
    val oneWayStandardFare: Double,
    val twoWayDistanceFare: Double,
    val waitingFare: Double,
    val totalFuelCost: Double,
    val wearAndTearCost: Double,
    val suggestedMinimumFare: Double
)
