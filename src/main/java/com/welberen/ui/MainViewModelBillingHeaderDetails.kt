/*
 * Maps a driver and a vehicle, either of which may be null, into billing header details, with a
 * default for each missing field.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle

/**
 * With both null, the result is "Driver", "", "" and "3-Wheeler".
 */
internal fun billingHeaderDetails(driver: Driver?, vehicle: Vehicle?): BillingHeaderDetails =
    BillingHeaderDetails(
        driver?.name ?: "Driver",
        driver?.phone ?: "",
        vehicle?.vehicleNumber ?: "",
        vehicle?.vehicleType?.displayName ?: "3-Wheeler"
    )
