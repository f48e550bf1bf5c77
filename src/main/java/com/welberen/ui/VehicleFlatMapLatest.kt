/*
 * Streams all vehicles from the DAO reached via getDb, else the view model's vehicleDao, else one
 * empty list; an upstream exception is replaced by an empty list emission.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.vehicleFlatMapLatest(
    viewModel: MainViewModel,
    value: Any
) {
    emitAll(
        (
            viewModel.getDb()?.vehicleDao()?.getAllVehicles()
                ?: viewModel.vehicleDao?.getAllVehicles()
                ?: flowOf<List<Vehicle>>(emptyList())
        ).catch { emit(emptyList()) }
    )
}
