/*
 * Immutable snapshot of money balances per bucket plus the split percentages, whose defaults add
 * up to 100.
 */
package com.welberen.ui

data class BucketBalances(
    val investmentBalance: Double = 0.0,
    val savingBalance: Double = 0.0,
    val cashSavingsOnHand: Double = 0.0,
    val bankVaultedSavings: Double = 0.0,
    val personalBalance: Double = 0.0,
    val investmentPercent: Float = 50f,
    val savingPercent: Float = 20f,
    val personalPercent: Float = 30f
)
