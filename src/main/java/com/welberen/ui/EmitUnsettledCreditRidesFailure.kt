package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs the error, then emits an empty list in place of the credit rides.
 */
internal suspend fun FlowCollector<List<CreditRide>>.emitUnsettledCreditRidesFailure(
    e: Throwable
) {
    Log.e("MainViewModel", "unsettledCreditRides error", e)
    emit(emptyList())
}

/** The catch action of the view model's unsettled credit rides flow. */
internal fun unsettledCreditRidesCatch(): suspend FlowCollector<List<CreditRide>>.(Throwable) -> Unit =
    { emitUnsettledCreditRidesFailure(it) }
