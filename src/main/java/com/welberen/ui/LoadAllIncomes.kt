package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll

/** All incomes, read from the current database or the view model's own DAO. */
internal suspend fun FlowCollector<Any?>.loadAllIncomes(model: MainViewModel, value: Number) {
    (model.getDb()?.incomeDao()?.getAllIncomes() ?: model.incomeDao.getAllIncomes())
        .catch(allIncomesFlowCatch())
        .also { emitAll(it) }
}
