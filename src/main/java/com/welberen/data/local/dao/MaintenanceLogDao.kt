package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.welberen.data.local.entity.MaintenanceLog
import kotlinx.coroutines.flow.Flow

/**
 * Lists come newest insert first.
 */
@Dao
interface MaintenanceLogDao {
    @Insert
    suspend fun insertLog(log: MaintenanceLog): Long

    @Delete
    suspend fun deleteLog(log: MaintenanceLog)

    @Query("SELECT * FROM maintenance_logs WHERE vehicleId = :vehicleId ORDER BY id DESC")
    fun getLogsForVehicle(vehicleId: Long): Flow<List<MaintenanceLog>>

    @Query("SELECT * FROM maintenance_logs ORDER BY id DESC")
    fun getAllLogs(): Flow<List<MaintenanceLog>>

    @Query("DELETE FROM maintenance_logs WHERE id = :logId")
    suspend fun deleteLogById(logId: Long)
}
