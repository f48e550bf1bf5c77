/*
 * Holds a three-way percentage split and its derived total.
 */
package com.welberen.ui

data class BucketPercentages(
    val investmentPercent: Float = 50f,
    val savingPercent: Float = 20f,
    val personalPercent: Float = 30f
) {
    val totalSum: Float get() = investmentPercent + savingPercent + personalPercent
    /**
     * The tolerance is 0.5, so a sum of 99.6 is valid but 99.4 is not.
     */
    val isValid: Boolean get() = Math.abs(totalSum - 100f) < 0.5f
}
