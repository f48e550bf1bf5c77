package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A ride given on credit to the Customer with id clientId; it counts as due until isSettled.
 */
@Entity(tableName = "credit_rides")
data class CreditRide(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val clientId: Long,
    val amount: Double,
    val serviceType: String,
    val isSettled: Boolean = false
)
