/*
 * Streams all vehicle documents, trying the database DAO, then the view model's nullable DAO, else
 * a single empty list.
 */
package com.welberen.ui

import android.util.Log

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

fun MainViewModel.emitVehicleDocuments(refreshCount: Any?) = flow {
    // A non-Int argument throws when the flow is collected.
    refreshCount as Int
    emitAll(
        (getDb()?.vehicleDocumentDao()?.getAllDocuments()
            ?: vehicleDocumentDao?.getAllDocuments() ?: flowOf(
            emptyList()
        ))
        .catch {
            Log.e("MainViewModel", "vehicleDocuments error", it)
            emit(emptyList())
        }
    )
}
