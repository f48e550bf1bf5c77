package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** All vehicle documents */
internal suspend fun FlowCollector<Any?>.loadAllVehicleDocuments(model: MainViewModel, value: Number) {
    (model.getDb()?.vehicleDocumentDao()?.getAllDocuments()
        ?: model.vehicleDocumentDao?.getAllDocuments()
        ?: flowOf(emptyList()))
        .catch(allVehicleDocumentsCatch())
        .also { emitAll(it) }
}
