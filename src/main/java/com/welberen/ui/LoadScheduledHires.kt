package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Scheduled hires */
internal suspend fun FlowCollector<Any?>.loadScheduledHires(model: MainViewModel, value: Number) {
    (model.getDb()?.scheduledHireDao()?.getAllScheduledHires()
        ?: model.scheduledHireDao?.getAllScheduledHires()
        ?: flowOf(emptyList()))
        .catch(scheduledHiresCatch())
        .also { emitAll(it) }
}
