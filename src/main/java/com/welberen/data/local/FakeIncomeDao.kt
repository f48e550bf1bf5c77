/*
 * Keeps incomes in memory as one state flow list and serves the income DAO from it. Every write
 * replaces the whole list, so collectors of the returned flows see each change. Filtered queries
 * are derived from that same flow, while the suspend lookups read only the current snapshot.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.IncomeDao
import com.welberen.data.local.entity.Income
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

internal class FakeIncomeDao : IncomeDao {
    private val _incomes = MutableStateFlow<List<Income>>(emptyList())

    override suspend fun insertIncome(income: Income): Long {
        // The new id is the largest existing id plus one, and the id on the passed income is
        // ignored. For example, an empty list gives 1, and a list holding ids 1 and 5 gives 6.
        val newId = (_incomes.value.maxOfOrNull { it.id } ?: 0L) + 1
        val newIncome = income.copy(id = newId)
        // Assigning a new list, rather than mutating the old one, is what makes the state flow
        // emit.
        _incomes.value = _incomes.value + newIncome
        return newId
    }

    override suspend fun updateIncome(income: Income) {
        _incomes.value = _incomes.value.map {
            // If no entry has a matching id, the list is left unchanged.
            if (it.id == income.id) income else it
        }
    }

    override suspend fun deleteIncome(income: Income) {
        _incomes.value = _incomes.value.filterNot { it.id == income.id }
    }

    override suspend fun deleteIncomeById(id: Long) {
        _incomes.value = _incomes.value.filterNot { it.id == id }
    }

    override suspend fun getIncomeById(id: Long): Income? {
        return _incomes.value.find { it.id == id }
    }

    override fun getAllIncomes(): Flow<List<Income>> = _incomes

    override fun getIncomesByDate(date: Long): Flow<List<Income>> =
        _incomes.map { list -> list.filter { it.date == date } }

    override fun getIncomesBetweenDates(startDate: Long, endDate: Long): Flow<List<Income>> =
        _incomes.map { list -> list.filter { it.date in startDate..endDate } }

    // Entries with vehicleId 0 are included for every vehicle.
    override fun getIncomesForVehicle(vehicleId: Long): Flow<List<Income>> =
        _incomes.map { list -> list.filter { it.vehicleId == vehicleId || it.vehicleId == 0L } }

    override fun getIncomesForVehicleBetweenDates(
        vehicleId: Long,
        startDate: Long,
        endDate: Long
    ): Flow<List<Income>> =
        _incomes.map { list ->
            list.filter {
                (it.vehicleId == vehicleId || it.vehicleId == 0L) && it.date in startDate..endDate
            }
        }

    override suspend fun countRecentIncome(amount: Double, sinceTime: Long): Int {
        // Amounts are matched by exact Double equality, and only dates at or after sinceTime are
        // counted.
        return _incomes.value.count { it.amount == amount && it.date >= sinceTime }
    }
}
