/*
 * Handles a maintenance log flow failure by logging it under the MainViewModel tag and emitting an
 * empty list instead.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.MaintenanceLog
import kotlinx.coroutines.flow.FlowCollector

internal class MaintenanceLogsErrorHandler {
    suspend operator fun invoke(flowCollector: FlowCollector<List<MaintenanceLog>>, e: Throwable) {
        Log.e("MainViewModel", "maintenanceLogs error", e)
        flowCollector.emit(emptyList())
    }
}
