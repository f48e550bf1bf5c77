/*
 * Sums the amounts of incomes dated in the current calendar month and year, using the default time
 * zone.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Income
import java.util.Calendar

internal class MonthToDateIncomeCalculator {
    suspend operator fun invoke(incomes: List<Income>, activeVehicleId: Long?): Double {
        val today = Calendar.getInstance()
        val month = today.get(Calendar.MONTH)
        val year = today.get(Calendar.YEAR)

        return incomes.filter { i ->
            val cal = Calendar.getInstance().apply { timeInMillis = i.date }
            cal.get(Calendar.YEAR) == year &&
                    cal.get(Calendar.MONTH) == month &&
                    (activeVehicleId == null || i.vehicleId == activeVehicleId || i.vehicleId == 0L)
        }.sumOf { it.amount }
    }
}
