/*
 * Turns a vehicle documents flow failure into a logged error and an empty list emission.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<VehicleDocument>>.emitVehicleDocumentsFailure(
    e: Throwable
) {
    Log.e("MainViewModel", "vehicleDocuments error", e)
    emit(emptyList())
}
