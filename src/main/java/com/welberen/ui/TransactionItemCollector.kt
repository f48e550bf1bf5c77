/*
 * Adapts a flow of combined inputs into the ledger list, unpacking each value and forwarding the
 * result downstream.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives Triple(incomes, expenses, vehicle id) and hands on the merged, newest-first list of
 * [recentTransactions] for that vehicle (null: every vehicle).
 */
internal class TransactionItemCollector(
    private val collector: FlowCollector<List<TransactionItem>>,
    private val model: MainViewModel
) : FlowCollector<Any?> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // Only the Triple class is checked at run time; the list element types are erased, so a
        // wrong element type fails later, where elements are read.
        val (incomes, expenses, vehicleId) = value as Triple<List<Income>, List<Expense>, Long?>
        collector.emit(recentTransactions(incomes, expenses, vehicleId))
    }
}
