/*
 * Logs a failure of the customers flow, then emits an empty list in place of the exception.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Customer
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleCustomersError(collector: FlowCollector<List<Customer>>, e: Throwable) {
    Log.e("MainViewModel", "customers error", e)
    collector.emit(emptyList())
}
