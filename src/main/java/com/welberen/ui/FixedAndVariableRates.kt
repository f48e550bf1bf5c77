/*
 * Immutable bundle of four Double rates, compared by value as a data class.
 */
package com.welberen.ui

data class FixedAndVariableRates(
    val leasing: Double,
    val insurance: Double,
    val fuelBuffer: Double,
    val wearRate: Double
)
