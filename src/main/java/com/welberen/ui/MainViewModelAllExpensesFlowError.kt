/*
 * Turns a failure of the expenses flow into a logged error and one empty list, through the catch
 * lambda built below.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Expense
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleAllExpensesFlowError(collector: FlowCollector<List<Expense>>, e: Throwable) {
    Log.e("MainViewModel", "allExpensesFlow error", e)
    // The empty list is sent downstream in place of the exception.
    collector.emit(emptyList())
}

/** The catch action of the view model's expenses flow. */
internal fun allExpensesFlowCatch(): suspend FlowCollector<List<Expense>>.(Throwable) -> Unit =
    { handleAllExpensesFlowError(this, it) }
