/*
 * Returns all-time income minus cumulative expenses; the result can be negative.
 */
package com.welberen.ui

internal class NetProfitAllTimeCalculator {
    suspend operator fun invoke(allTimeIncome: Double, totalCumulativeExpenses: Double): Double {
        return allTimeIncome - totalCumulativeExpenses
    }
}
