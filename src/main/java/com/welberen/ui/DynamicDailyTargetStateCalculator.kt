/*
 * Builds the daily income target state. Fixed and variable cost rates become a daily expense,
 * which the investment percentage scales into a base target. The target then moves up or down by
 * how far income before today trails or leads an even pace through the current calendar month.
 * Today's progress and the figures in between are returned alongside it.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Vehicle
import java.util.Calendar

internal class DynamicDailyTargetStateCalculator {
    suspend operator fun invoke(
        rates: FixedAndVariableRates,
        percentages: BucketPercentages,
        todayIncome: Double,
        monthToDateIncome: Double,
        vehicle: Vehicle?
    ): DynamicDailyTargetState {
        val (monthlyLeasing, yearlyInsurance, fuelBuffer, wearRate) = rates
        // Defaults to 26 with no vehicle and is held at least 1, so the divisions below never
        // divide by zero.
        val days = (vehicle?.operatingDaysPerMonth ?: 26).coerceAtLeast(1)
        // Example: leasing 26000 and insurance 31200 over 26 days give 1000 + 31200/312 = 1100.
        val fixedDaily = (monthlyLeasing / days) + (yearlyInsurance / (12.0 * days))
        val varDaily = wearRate * 75.0
        val dailyExp = fixedDaily + fuelBuffer + varDaily

        val inv = percentages.investmentPercent
        // Expense 1750 at 50 percent gives 3500; a zero or negative percentage falls back to 4000.
        val targetDaily = if (inv > 0.0) dailyExp / (inv / 100.0) else 4000.0

        val cal = Calendar.getInstance()
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val monthDays = daysInMonth.toDouble()
        // Calendar days left, today included, scaled to operating days and truncated: day 16 of 30
        // with 26 days gives 15/30*26 = 13.
        val remainingOperatingDays = ((daysInMonth - dayOfMonth + 1) / monthDays * days.toDouble())
            .toInt()
            .coerceAtLeast(1)
        val elapsedDays = (dayOfMonth - 1).coerceAtLeast(0)
        val expectedIncome = elapsedDays / monthDays * days.toDouble() * targetDaily
        // Today's income is excluded; expected 15/30*26*3500 = 45500 against 39000 earned gives
        // -6500.
        val variance = (monthToDateIncome - todayIncome).coerceAtLeast(0.0) - expectedIncome
        // Spread the difference to the expected pace over the remaining days, limited to half the base target
        val maxAdjust = 0.5 * targetDaily
        // Example: -6500 over 13 days adds 500; on the first of the month nothing is adjusted.
        val catchUp = if (elapsedDays > 0) (-variance / remainingOperatingDays).coerceIn(-maxAdjust, maxAdjust) else 0.0
        val target = (targetDaily + catchUp).coerceAtLeast(200.0)

        val prog = if (target > 0.0) (todayIncome / target).toFloat().coerceIn(0f, 1f) else 0f

        return DynamicDailyTargetState(
            monthlyLeasingCost = monthlyLeasing,
            yearlyInsuranceCost = yearlyInsurance,
            dailyFixedCost = fixedDaily,
            dailyFuelBuffer = fuelBuffer,
            dailyMaintenanceReserve = varDaily,
            totalDailyRequiredExpenses = dailyExp,
            investmentPercent = percentages.investmentPercent,
            dynamicDailyTarget = target,
            todayIncome = todayIncome,
            progressPercent = prog,
            operatingDaysPerMonth = days,
            rollingVariance = variance,
            dailyAdjustment = catchUp,
            remainingOperatingDays = remainingOperatingDays,
        )
    }
}
