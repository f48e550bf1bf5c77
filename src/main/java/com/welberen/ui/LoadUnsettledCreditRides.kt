package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Unsettled credit rides */
internal suspend fun FlowCollector<Any?>.loadUnsettledCreditRides(model: MainViewModel, value: Number) {
    (model.getDb()?.creditRideDao()?.getAllUnsettledCreditRides()
        ?: model.creditRideDao?.getAllUnsettledCreditRides()
        ?: flowOf(emptyList()))
        .catch(unsettledCreditRidesCatch())
        .also { emitAll(it) }
}
