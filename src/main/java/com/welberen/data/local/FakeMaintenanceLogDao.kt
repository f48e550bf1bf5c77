/*
 * Keeps maintenance logs in memory as a single list in a MutableStateFlow. Each write replaces the
 * whole list, so collectors of either read method see every insert or delete.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.MaintenanceLogDao
import com.welberen.data.local.entity.MaintenanceLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeMaintenanceLogDao : MaintenanceLogDao {

    private val _logs = MutableStateFlow<List<MaintenanceLog>>(emptyList())

    override suspend fun insertLog(log: MaintenanceLog): Long {
        // The new id is one more than the largest current id, or 1 when the list is empty.
        // Deleting the highest id lets the next insert reuse it.
        val newId = (_logs.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newLog = log.copy(id = newId)
        // Prepending keeps the newest insert first.
        _logs.value = listOf(newLog) + _logs.value
        return newId
    }

    override suspend fun deleteLog(log: MaintenanceLog) {
        // Matches on id alone, ignoring the log's other fields.
        _logs.value = _logs.value.filterNot { it.id == log.id }
    }

    /**
     * Filtering reruns on every emission of the whole list.
     */
    override fun getLogsForVehicle(vehicleId: Long): Flow<List<MaintenanceLog>> = _logs.map { list ->
        list.filter { it.vehicleId == vehicleId }
    }

    override fun getAllLogs(): Flow<List<MaintenanceLog>> = _logs

    override suspend fun deleteLogById(logId: Long) {
        _logs.value = _logs.value.filterNot { it.id == logId }
    }
}
