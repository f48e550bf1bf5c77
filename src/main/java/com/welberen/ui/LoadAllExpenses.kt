package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll

/** All expenses, read from the current database or the view model's own DAO. */
internal suspend fun FlowCollector<Any?>.loadAllExpenses(model: MainViewModel, value: Number) {
    (model.getDb()?.expenseDao()?.getAllExpenses() ?: model.expenseDao.getAllExpenses())
        .catch(allExpensesFlowCatch())
        .also { emitAll(it) }
}
