package com.welberen.ui

/**
 * Passes the four values unchanged, in the same order, to FixedAndVariableRates.
 */
internal fun dynamicDailyTargetState(
    avgCashPerSub: Double,
    avgUpiPerSub: Double,
    cashTargetPerSub: Double,
    upiTargetPerSub: Double
): FixedAndVariableRates = FixedAndVariableRates(
    avgCashPerSub,
    avgUpiPerSub,
    cashTargetPerSub,
    upiTargetPerSub
)
