package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Money spent; category is the label shown in the wallet feed. vehicleId 0 means the expense
 * belongs to no single vehicle and counts for every one.
 */
@Entity(tableName = "expenses")
data class Expense(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val amount: Double,
    val date: Long,
    val category: String,
    val vehicleId: Long = 0
)
