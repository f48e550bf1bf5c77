/*
 * Stores one vehicle's document record in Room's vehicle_documents table, tied to its vehicle only
 * through the vehicleId column.
 */
package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicle_documents")
data class VehicleDocument(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val vehicleId: Long = 0,
    val title: String,
    val documentNumber: String,
    val expiryDate: Long,
    val uri: String = ""
)
