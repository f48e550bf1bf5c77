/*
 * One extra charge; id defaults to the current time in milliseconds.
 */
package com.welberen.data.repository

data class ExtraChargeItem(
    val id: Long = System.currentTimeMillis(),
    val title: String,
    val amount: Double,
    val type: ExtraChargeType
)
