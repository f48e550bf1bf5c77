/*
 * Logs a failure of the upcoming hires flow and emits an empty list instead, and the catch action
 * below wraps this for use as a flow catch handler.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<ScheduledHireWithCustomer>>.emitUpcomingHiresFailure(
    e: Throwable
) {
    Log.e("MainViewModel", "upcomingHiresWithCustomer error", e)
    // Collectors receive an empty list instead of the exception.
    emit(emptyList())
}

/** The catch action of the view model's upcoming hires flow. */
internal fun upcomingHiresWithCustomerCatch(): suspend FlowCollector<List<ScheduledHireWithCustomer>>.(Throwable) -> Unit =
    { emitUpcomingHiresFailure(it) }
