package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Upcoming hires with customer details */
internal suspend fun FlowCollector<Any?>.loadUpcomingHiresWithCustomer(model: MainViewModel, value: Number) {
    (model.getDb()?.scheduledHireDao()?.getUpcomingHiresWithCustomer(System.currentTimeMillis())
        ?: model.scheduledHireDao?.getUpcomingHiresWithCustomer(System.currentTimeMillis())
        ?: flowOf(emptyList()))
        .catch(upcomingHiresWithCustomerCatch())
        .also { emitAll(it) }
}
