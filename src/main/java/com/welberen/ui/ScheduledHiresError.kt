package com.welberen.ui

import android.util.Log

import com.welberen.data.local.entity.ScheduledHire

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs the failure, then emits an empty list instead of rethrowing.
 */
suspend fun FlowCollector<List<ScheduledHire>>.scheduledHiresError(e: Throwable) {
    Log.e("MainViewModel", "scheduledHires error", e)
    emit(emptyList())
}

/** The catch action of the view model's scheduled hires flow. */
internal fun scheduledHiresCatch(): suspend FlowCollector<List<ScheduledHire>>.(Throwable) -> Unit =
    { scheduledHiresError(it) }
