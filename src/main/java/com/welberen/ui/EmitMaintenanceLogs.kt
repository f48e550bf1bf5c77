/*
 * Streams all maintenance logs from the database DAO; with no database or DAO it emits one empty
 * list and completes, with no second fallback DAO.
 */
package com.welberen.ui

import android.util.Log

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

fun MainViewModel.emitMaintenanceLogs(refreshCount: Any?) = flow {
    refreshCount as Int
    emitAll(
        (getDb()?.maintenanceLogDao()?.getAllLogs()
            ?: flowOf(emptyList()))
        .catch {
            Log.e("MainViewModel", "maintenanceLogs error", it)
            emit(emptyList())
        }
    )
}
