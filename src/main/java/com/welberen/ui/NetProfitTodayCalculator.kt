/*
 * Returns today's income minus today's expenses, negative on a loss.
 */
package com.welberen.ui

internal class NetProfitTodayCalculator {
    suspend operator fun invoke(todayIncome: Double, todayExpenses: Double): Double {
        return todayIncome - todayExpenses
    }
}
