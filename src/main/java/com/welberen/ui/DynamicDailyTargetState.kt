/*
 * Immutable state for a daily earnings target: leasing and insurance costs, daily expense parts,
 * target, today's income, progress and operating days, all defaulted.
 */
package com.welberen.ui

/**
 * The daily cost, target, income and progress fields default to zero, unlike the leasing and
 * insurance inputs.
 */
data class DynamicDailyTargetState(
    val monthlyLeasingCost: Double = 15000.0,
    val yearlyInsuranceCost: Double = 18000.0,
    val dailyFixedCost: Double = 0.0,
    val dailyFuelBuffer: Double = 0.0,
    val dailyMaintenanceReserve: Double = 0.0,
    val totalDailyRequiredExpenses: Double = 0.0,
    val investmentPercent: Float = 45f,
    val dynamicDailyTarget: Double = 0.0,
    val todayIncome: Double = 0.0,
    val progressPercent: Float = 0f,
    val operatingDaysPerMonth: Int = 26,
    val rollingVariance: Double = 0.0,
    val dailyAdjustment: Double = 0.0,
    val remainingOperatingDays: Int = 10
)
