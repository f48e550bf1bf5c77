package com.welberen.ui

import android.util.Log

import com.welberen.data.local.entity.ScheduledHireWithCustomer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs the failure, then emits an empty list instead of rethrowing.
 */
suspend fun FlowCollector<List<ScheduledHireWithCustomer>>.scheduledHiresWithCustomerError(e: Throwable) {
    Log.e("MainViewModel", "scheduledHiresWithCustomer error", e)
    emit(emptyList())
}

/** The catch action of the view model's scheduled hires with customer flow. */
internal fun scheduledHiresWithCustomerCatch(): suspend FlowCollector<List<ScheduledHireWithCustomer>>.(Throwable) -> Unit =
    { scheduledHiresWithCustomerError(it) }
