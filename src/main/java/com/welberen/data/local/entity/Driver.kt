package com.welberen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The app's single driver profile, with the license and payment details the driver dialog edits.
 * licenseExpiryDate is epoch millis, 0 when unset.
 */
@Entity(tableName = "drivers")
data class Driver(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val phone: String = "",
    val profileImageUri: String = "",
    val licenseNumber: String = "",
    val licenseExpiryDate: Long = 0,
    val licenseImageUri: String = "",
    val bankQrImageUrl: String = "",
    val bankName: String = "",
    val accountNumber: String = "",
    val accountName: String = "",
    val branch: String = ""
)
