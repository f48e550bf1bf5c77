/*
 * Returns distance over efficiency (28 if missing or non-positive) times 370, or zero for
 * non-positive distance.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Vehicle

internal class EmptyReturnLossTodayCalculator {
    suspend operator fun invoke(distance: Double, vehicle: Vehicle?): Double {
        val eff = vehicle?.efficiency?.takeIf { it > 0.0 } ?: 28.0
        return if (distance > 0) (distance / eff) * 370.0 else 0.0
    }
}
