/*
 * Returns today's income above the target, or zero when short of it.
 */
package com.welberen.ui

internal class NetTargetIncomeTodayCalculator {
    suspend operator fun invoke(todayIncome: Double, targetIncome: Double): Double {
        return (todayIncome - targetIncome).coerceAtLeast(0.0)
    }
}
