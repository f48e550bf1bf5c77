/*
 * Turns a failure of the vehicle documents flow into a logged error and one empty list. The catch
 * lambda below passes its receiver collector and the throwable to the handler.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleAllVehicleDocumentsError(
    collector: FlowCollector<List<VehicleDocument>>,
    e: Throwable
) {
    Log.e("MainViewModel", "allVehicleDocuments error", e)
    // The empty list is sent downstream in place of the exception.
    collector.emit(emptyList())
}

/** The catch action of the view model's vehicle documents flow. */
internal fun allVehicleDocumentsCatch(): suspend FlowCollector<List<VehicleDocument>>.(Throwable) -> Unit =
    { handleAllVehicleDocumentsError(this, it) }
