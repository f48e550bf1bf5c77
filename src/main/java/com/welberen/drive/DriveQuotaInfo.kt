/*
 * Drive storage usage and limit in bytes, with free space derived from them.
 */
package com.welberen.drive

data class DriveQuotaInfo(
    val usageBytes: Long,
    val totalLimitBytes: Long,
    val freeBytes: Long = (totalLimitBytes - usageBytes).coerceAtLeast(0L)
)
