package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A client in the CRM roster; scheduled hires and credit rides point at it by id.
 */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val phone: String = ""
)
