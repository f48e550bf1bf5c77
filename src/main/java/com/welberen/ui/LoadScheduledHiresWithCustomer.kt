package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Scheduled hires with customer details */
internal suspend fun FlowCollector<Any?>.loadScheduledHiresWithCustomer(model: MainViewModel, value: Number) {
    (model.getDb()?.scheduledHireDao()?.getAllScheduledHiresWithCustomer()
        ?: model.scheduledHireDao?.getAllScheduledHiresWithCustomer()
        ?: flowOf(emptyList()))
        .catch(scheduledHiresWithCustomerCatch())
        .also { emitAll(it) }
}
