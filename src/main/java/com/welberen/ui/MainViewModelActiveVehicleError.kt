/*
 * Logs a failure of the active vehicle flow, then emits null so collectors carry on with no
 * vehicle.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleActiveVehicleError(collector: FlowCollector<Vehicle?>, e: Throwable) {
    Log.e("MainViewModel", "activeVehicle error", e)
    collector.emit(null)
}
