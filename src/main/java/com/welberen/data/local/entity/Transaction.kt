/*
 * Stores one income or expense entry as a Room row, dated in milliseconds.
 */
package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * vehicleId has no foreign key here and defaults to 0.
 */
@Entity(tableName = "transactions")
data class Transaction(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val amount: Double,
    val type: TransactionType, // INCOME or EXPENSE
    val category: TransactionCategory,
    val date: Long,
    val source: String = "",
    val note: String = "",
    val vehicleId: Long = 0
)
