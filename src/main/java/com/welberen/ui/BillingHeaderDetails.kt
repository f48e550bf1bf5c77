/*
 * Holds driver and vehicle details for a billing header, each defaulted.
 */
package com.welberen.ui

data class BillingHeaderDetails(
    val driverName: String = "Driver",
    val driverPhone: String = "",
    val vehicleRegNo: String = "",
    val vehicleType: String = "Tuk-Tuk"
)
