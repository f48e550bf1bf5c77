/*
 * Stores a planned hire as a Room row, with its time in milliseconds, how it repeats, and an
 * optional link to a customer.
 */
package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a Customer keeps the hire row and sets its clientId to null.
 */
@Entity(
    tableName = "scheduled_hires",
    foreignKeys = [
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["clientId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index(value = ["clientId"])]
)
data class ScheduledHire(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val clientId: Long? = null,
    val title: String,
    val clientName: String = "",
    val hireType: HireType = HireType.REGULAR,
    val timestampInMillis: Long,
    val recurrenceType: RecurrenceType = RecurrenceType.NONE,
    val notes: String = ""
)
