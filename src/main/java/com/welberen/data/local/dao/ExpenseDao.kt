package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.Expense
import kotlinx.coroutines.flow.Flow

/**
 * An expense with vehicleId 0 matches every vehicle; date bounds are inclusive.
 */
@Dao
interface ExpenseDao {
    @Insert
    suspend fun insertExpense(expense: Expense): Long

    @Update
    suspend fun updateExpense(expense: Expense)

    @Delete
    suspend fun deleteExpense(expense: Expense)

    @Query("DELETE FROM expenses WHERE id = :id")
    suspend fun deleteExpenseById(id: Long)

    @Query("SELECT * FROM expenses WHERE id = :id")
    suspend fun getExpenseById(id: Long): Expense?

    @Query("SELECT * FROM expenses")
    fun getAllExpenses(): Flow<List<Expense>>

    @Query("SELECT * FROM expenses WHERE date = :date")
    fun getExpensesByDate(date: Long): Flow<List<Expense>>

    @Query("SELECT * FROM expenses WHERE vehicleId = :vehicleId OR vehicleId = 0")
    fun getExpensesForVehicle(vehicleId: Long): Flow<List<Expense>>

    @Query("SELECT * FROM expenses WHERE date BETWEEN :startDate AND :endDate")
    fun getExpensesBetweenDates(startDate: Long, endDate: Long): Flow<List<Expense>>

    @Query("SELECT * FROM expenses WHERE (vehicleId = :vehicleId OR vehicleId = 0) AND date BETWEEN :startDate AND :endDate")
    fun getExpensesForVehicleBetweenDates(vehicleId: Long, startDate: Long, endDate: Long): Flow<List<Expense>>
}
