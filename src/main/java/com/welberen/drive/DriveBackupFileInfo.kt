/*
 * Holds one backup file's Drive id, name, modified time and byte size.
 */
package com.welberen.drive

data class DriveBackupFileInfo(
    val id: String,
    val name: String,
    val modifiedTimeMillis: Long,
    val sizeBytes: Long,
)
