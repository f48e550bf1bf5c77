package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A ride given on credit to the Customer with id clientId; it counts as due until isSettled, and
 * goes when the customer is deleted.
 */
@Entity(
    tableName = "credit_rides",
    foreignKeys = [
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["clientId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["clientId"])]
)
data class CreditRide(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val clientId: Long,
    val amount: Double,
    val serviceType: String,
    val isSettled: Boolean = false
)
