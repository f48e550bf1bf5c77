/*
 * Prices a long trip in one of two modes chosen by trip type. A one-way trip with empty return
 * adds a slab fare on the one-way distance, a fuel amount and a wear amount, then adds 0.3 times
 * the fuel amount and floors the result at the base fare. Any other type charges a slab fare on
 * the round-trip distance plus waiting time. Vehicle rates fall back to fixed defaults when no
 * vehicle is given.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Vehicle
import kotlin.math.max

internal class LongDropFareResultCalculator {
    suspend operator fun invoke(
        distance: Double,
        type: TripType,
        waitingHours: Double,
        vehicle: Vehicle?
    ): LongDropFareResult {
        val eff = vehicle?.efficiency?.takeIf { it > 0.0 } ?: 28.0
        val base = vehicle?.baseFare ?: 150.0
        val perKm = vehicle?.perKmRate ?: 100.0
        val waitPerHour = vehicle?.waitingRatePerHour ?: 300.0

        return if (type == TripType.ONE_WAY_EMPTY_RETURN) {
            val actual = distance
            val drivenKm = distance * 2.0
            // The base fare covers the first kilometre and each further one adds the per-km rate:
            // 10 km with defaults gives 150 + 9*100 = 1050.
            val slabFare = if (actual <= 0) 0.0 else if (actual <= 1.0) base else (base + (actual - 1.0) * perKm)
            val fuel = if (actual > 0) (actual / eff) * 370.0 else 0.0
            val missed = fuel
            val maint = actual * 10.0
            val raw = (slabFare + missed + maint)
            // Example with defaults at 10 km: 1050 + 132.1 + 100 = 1282.1, plus 0.3*132.1 gives
            // about 1321.8.
            val net = if (actual > 0) max(base, raw + (0.3 * missed)) else 0.0
            LongDropFareResult(
                tripType = type,
                distanceKm = actual,
                waitingHours = 0.0,
                totalDistanceKm = drivenKm,
                oneWayStandardFare = slabFare,
                twoWayDistanceFare = 0.0,
                waitingFare = 0.0,
                totalFuelCost = fuel + missed,
                wearAndTearCost = maint,
                suggestedMinimumFare = net
            )
        } else {
            val roundTripKm = distance * 2.0
            val roundTripFare = if (roundTripKm <= 0) 0.0 else if (roundTripKm <= 1.0) base else (base + (roundTripKm - 1.0) * perKm)
            val waitingCharges = waitingHours * waitPerHour
            val fuel = if (roundTripKm > 0) (roundTripKm / eff) * 370.0 else 0.0
            val maint = roundTripKm * 10.0
            // Fuel and wear are reported but not added here; the fare is only round-trip fare plus
            // waiting.
            val net = if (distance > 0) (roundTripFare + waitingCharges) else 0.0
            LongDropFareResult(
                tripType = type,
                distanceKm = distance,
                waitingHours = waitingHours,
                totalDistanceKm = roundTripKm,
                oneWayStandardFare = 0.0,
                twoWayDistanceFare = roundTripFare,
                waitingFare = waitingCharges,
                totalFuelCost = fuel,
                wearAndTearCost = maint,
                suggestedMinimumFare = net
            )
        }
    }
}
