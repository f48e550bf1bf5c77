/*
 * Holds investment, saving and personal shares; isValid accepts a total within 0.1 of 100.
 */
package com.welberen.data.repository

data class BucketPercentages(
    val investmentPercent: Float = 45f,
    val savingPercent: Float = 25f,
    val personalPercent: Float = 30f
) {
    val totalSum: Float get() = investmentPercent + savingPercent + personalPercent
    fun isValid(): Boolean = Math.abs(totalSum - 100f) < 0.1f
}
