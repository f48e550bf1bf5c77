/*
 * Logs a failure of the credit rides flow, then emits an empty list in place of the exception.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleCreditRidesError(collector: FlowCollector<List<CreditRide>>, e: Throwable) {
    Log.e("MainViewModel", "creditRides error", e)
    collector.emit(emptyList())
}
