/*
 * Defines one row of the Room table "trip": a trip's amount, date, fare parts, durations,
 * distance, timestamps and driver text, with defaults so that only amount and date must be given.
 */
package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "trip"
)
/**
 * Leaving id at 0 lets Room generate a new key on insert.
 */
data class Trip(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long? = null,
    val amount: Double,
    val date: Long,
    
    val vehicleId: Long = 0,
    
    val distanceKm: Double = 0.0,
    
    // Durations
    val durationSeconds: Long = 0,
    val waitingDurationSeconds: Long = 0,
    
    // Fare breakdown
    val baseFare: Double = 0.0,
    val distanceFare: Double = 0.0,
    val waitingFare: Double = 0.0,
    val tollFees: Double = 0.0,
    val parkingFees: Double = 0.0,
    val nightSurcharge: Double = 0.0,
    
    // Timestamps
    val startTime: Long = 0,
    val endTime: Long = 0,
    
    // Driver details
    val driverName: String = "",
    val vehicleNumber: String = ""
)
