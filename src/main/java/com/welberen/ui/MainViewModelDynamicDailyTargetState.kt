/*
 * Packs leasing, insurance, fuel buffer and wear rate into a FixedAndVariableRates value, keeping
 * that argument order.
 */
package com.welberen.ui

internal fun fixedAndVariableRates(
    leasing: Double,
    insurance: Double,
    fuelBuffer: Double,
    wearRate: Double
): FixedAndVariableRates = FixedAndVariableRates(
    leasing,
    insurance,
    fuelBuffer,
    wearRate
)
