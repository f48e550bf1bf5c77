/*
 * Merges incomes and expenses into transaction items, newest first.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income

suspend fun recentTransactions(
    incomes: List<Income>,
    expenses: List<Expense>,
    vehicleId: Long?
): List<TransactionItem> {
    // Entries with vehicle id 0 are kept whichever vehicle is selected
    val filteredIncomes = incomes.filter { vehicleId == null || it.vehicleId == vehicleId || it.vehicleId == 0L }
    // A vehicleId of 3 keeps ids 3 and 0 and drops 5; null keeps all.
    val filteredExpenses = expenses.filter { vehicleId == null || it.vehicleId == vehicleId || it.vehicleId == 0L }

    // Incomes carry source and true, expenses category and false; equal dates keep incomes first.
    return (filteredIncomes.map {
        TransactionItem(it.id, it.amount, it.date, it.source, true, it.vehicleId)
    } + filteredExpenses.map {
        TransactionItem(it.id, it.amount, it.date, it.category, false, it.vehicleId)
    }).sortedByDescending { it.date }
}
