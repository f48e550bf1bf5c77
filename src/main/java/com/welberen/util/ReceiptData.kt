package com.welberen.util

/** What PdfReceiptGenerator prints on a ride receipt; dates and times come formatted. */
data class ReceiptData(
    val date: String,
    val driverName: String,
    val vehicleNumber: String,
    val customerName: String? = null,
    val distanceKm: Double,
    val totalTimeFormatted: String,
    val startTime: String,
    val endTime: String,
    val waitingMinutes: Long,
    val waitingFare: Double,
    val tollFees: Double,
    val parkingFees: Double,
    val averageSpeedKmH: Double,
    val totalFare: Double
)
