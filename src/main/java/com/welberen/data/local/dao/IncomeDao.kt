package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.Income
import kotlinx.coroutines.flow.Flow

/**
 * An income with vehicleId 0 matches every vehicle; date bounds are inclusive.
 */
@Dao
interface IncomeDao {
    @Insert
    suspend fun insertIncome(income: Income): Long

    @Update
    suspend fun updateIncome(income: Income)

    @Delete
    suspend fun deleteIncome(income: Income)

    @Query("DELETE FROM incomes WHERE id = :id")
    suspend fun deleteIncomeById(id: Long)

    @Query("SELECT * FROM incomes WHERE id = :id")
    suspend fun getIncomeById(id: Long): Income?

    @Query("SELECT * FROM incomes")
    fun getAllIncomes(): Flow<List<Income>>

    @Query("SELECT * FROM incomes WHERE date = :date")
    fun getIncomesByDate(date: Long): Flow<List<Income>>

    @Query("SELECT * FROM incomes WHERE date BETWEEN :startDate AND :endDate")
    fun getIncomesBetweenDates(startDate: Long, endDate: Long): Flow<List<Income>>

    @Query("SELECT * FROM incomes WHERE vehicleId = :vehicleId OR vehicleId = 0")
    fun getIncomesForVehicle(vehicleId: Long): Flow<List<Income>>

    @Query("SELECT * FROM incomes WHERE (vehicleId = :vehicleId OR vehicleId = 0) AND date BETWEEN :startDate AND :endDate")
    fun getIncomesForVehicleBetweenDates(vehicleId: Long, startDate: Long, endDate: Long): Flow<List<Income>>

    /**
     * Incomes of exactly this amount dated at or after sinceTime, from any source; used to skip
     * a fare that was just saved.
     */
    @Query("SELECT COUNT(*) FROM incomes WHERE amount = :amount AND date >= :sinceTime")
    suspend fun countRecentIncome(amount: Double, sinceTime: Long): Int
}
