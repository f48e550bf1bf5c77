/*
 * Logs a vehicles flow failure and emits an empty list, so collectors get no vehicles.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Vehicle>>.emitVehiclesFailure(
    e: Throwable
) {
    Log.e("MainViewModel", "vehicles error", e)
    emit(emptyList())
}
