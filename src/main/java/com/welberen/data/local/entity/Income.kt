package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Money earned, e.g. a fare. source names where it came from ("PickMe Driver", "Virtual Meter
 * Fare"); vehicleId 0 means the income belongs to no single vehicle and counts for every one.
 */
@Entity(tableName = "incomes")
data class Income(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val amount: Double,
    val date: Long,
    val source: String = "",
    val vehicleId: Long = 0
)
