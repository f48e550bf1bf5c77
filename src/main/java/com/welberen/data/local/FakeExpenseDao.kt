/*
 * Keeps expenses in memory in one MutableStateFlow, so each write replaces the whole list and
 * every query flow mapped from it emits again. Lookups read the current snapshot instead.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.ExpenseDao
import com.welberen.data.local.entity.Expense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeExpenseDao : ExpenseDao {
    private val _expenses = MutableStateFlow<List<Expense>>(emptyList())

    override suspend fun insertExpense(expense: Expense): Long {
        // Ids are one past the current maximum, so an empty list gives 1 and ids {1, 3} give 4;
        // deleting the highest id lets it be reused.
        val newId = (_expenses.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newExpense = expense.copy(id = newId)
        _expenses.value = _expenses.value + newExpense
        return newId
    }

    override suspend fun updateExpense(expense: Expense) {
        // An id that is not in the list changes nothing and adds nothing.
        _expenses.value = _expenses.value.map { if (it.id == expense.id) expense else it }
    }

    override suspend fun deleteExpense(expense: Expense) {
        _expenses.value = _expenses.value.filter { it.id != expense.id }
    }

    override suspend fun deleteExpenseById(id: Long) {
        _expenses.value = _expenses.value.filter { it.id != id }
    }

    override suspend fun getExpenseById(id: Long): Expense? {
        return _expenses.value.find { it.id == id }
    }

    override fun getAllExpenses(): Flow<List<Expense>> = _expenses

    override fun getExpensesByDate(date: Long): Flow<List<Expense>> {
        return _expenses.map { it.filter { expense -> expense.date == date } }
    }

    // An expense with vehicleId 0 matches every vehicle.
    override fun getExpensesForVehicle(vehicleId: Long): Flow<List<Expense>> {
        return _expenses.map { it.filter { expense -> expense.vehicleId == vehicleId || expense.vehicleId == 0L } }
    }

    override fun getExpensesBetweenDates(startDate: Long, endDate: Long): Flow<List<Expense>> {
        // Both ends are inclusive; if startDate is after endDate, nothing matches.
        return _expenses.map { it.filter { expense -> expense.date in startDate..endDate } }
    }

    override fun getExpensesForVehicleBetweenDates(vehicleId: Long, startDate: Long, endDate: Long): Flow<List<Expense>> {
        // Combines the vehicleId 0 rule with the inclusive date range.
        return _expenses.map { it.filter { expense -> (expense.vehicleId == vehicleId || expense.vehicleId == 0L) && expense.date in startDate..endDate } }
    }
}
