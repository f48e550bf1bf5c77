/*
 * Defines the Room table "vehicles". Each row holds one vehicle's identity, energy capacity and
 * efficiency, current mileage, the mileages at which services fall due, QR image references,
 * current fuel level and fare settings. When id is left at 0, Room generates it on insert.
 */
package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Most columns have defaults, so a row can be built from nickname, vehicleType, energyType,
 * totalCapacity and efficiency alone. Unlike the other numbers, reserveCapacity is nullable.
 */
@Entity(tableName = "vehicles")
data class Vehicle(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val nickname: String,
    val brand: String = "",
    val model: String = "",
    val vehicleNumber: String = "",
    val vehicleType: VehicleType,
    val energyType: EnergyType,
    val totalCapacity: Double,
    val reserveCapacity: Double? = 0.0,
    val efficiency: Double,
    
    val isActive: Boolean = false,
    val currentMileageKm: Double = 0.0,
    
    // Maintenance: mileage at which each service is next due
    val nextOilChangeKm: Double = 3000.0,
    val nextFullServiceKm: Double = 6000.0,
    val nextTyreChangeKm: Double = 15000.0,
    val nextTyreRotationKm: Double = 5000.0,
    
    // QR codes
    val fuelQrUri: String = "",
    val bankQrUri: String = "",

    // Fuel State
    val currentFuelLiters: Double = 8.0,

    // Fare configuration
    val baseFare: Double = 110.0,
    val perKmRate: Double = 90.0,
    val waitingRatePerHour: Double = 300.0,
    val nightFareMultiplier: Double = 1.15,
    val operatingDaysPerMonth: Int = 26
)
