package com.welberen.data.local.entity

/**
 * Linked to a Vehicle by vehicleId; both ids default to 0.
 */
data class VehicleDocument(
    val id: Long = 0,
    val vehicleId: Long = 0,
    val title: String,
    val documentNumber: String,
    val expiryDate: Long,
    val uri: String = ""
)
