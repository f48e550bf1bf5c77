/*
 * Turns a failure of the incomes flow into a logged error and one empty list, through the catch
 * lambda built below.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Income
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleAllIncomesFlowError(collector: FlowCollector<List<Income>>, e: Throwable) {
    Log.e("MainViewModel", "allIncomesFlow error", e)
    // The empty list is sent downstream in place of the exception.
    collector.emit(emptyList())
}

/** The catch action of the view model's incomes flow. */
internal fun allIncomesFlowCatch(): suspend FlowCollector<List<Income>>.(Throwable) -> Unit =
    { handleAllIncomesFlowError(this, it) }
