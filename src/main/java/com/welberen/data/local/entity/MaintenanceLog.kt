package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Records a maintenance/service event for a fleet vehicle.
 */
@Entity(
    tableName = "maintenance_logs",
    foreignKeys = [
        ForeignKey(
            entity = Vehicle::class,
            parentColumns = ["id"],
            childColumns = ["vehicleId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("vehicleId")]
)
/**
 * Deleting a Vehicle deletes its logs through the cascade. Inserting a log whose vehicleId
 * has no matching vehicle fails. serviceDateMillis defaults to when the object is built, not when
 * the row is inserted.
 */
data class MaintenanceLog(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val vehicleId: Long,
    val serviceTitle: String,
    val serviceEmoji: String = "🛠️",
    val serviceDateMillis: Long = System.currentTimeMillis(),
    val odometerKm: Double,
    val nextDueKm: Double,
    val costAmount: Double = 0.0,
    val receiptImageUri: String? = null,
    val notes: String? = null,
    val serviceType: String = "GENERAL"
)
