package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import kotlinx.coroutines.flow.Flow

/**
 * Lists come in hire time order; date bounds are inclusive. The customer of a hire is null when
 * it has no client or the client was deleted.
 */
@Dao
interface ScheduledHireDao {
    @Query("SELECT * FROM scheduled_hires ORDER BY timestampInMillis ASC")
    fun getAllScheduledHires(): Flow<List<ScheduledHire>>

    @Insert
    suspend fun insertScheduledHire(hire: ScheduledHire): Long

    @Update
    suspend fun updateScheduledHire(hire: ScheduledHire)

    @Delete
    suspend fun deleteScheduledHire(hire: ScheduledHire)

    @Query("DELETE FROM scheduled_hires WHERE id = :id")
    suspend fun deleteScheduledHireById(id: Long)

    @Query("SELECT * FROM scheduled_hires WHERE id = :id")
    suspend fun getScheduledHireById(id: Long): ScheduledHire?

    @Transaction
    @Query("SELECT * FROM scheduled_hires WHERE timestampInMillis BETWEEN :startDate AND :endDate ORDER BY timestampInMillis ASC")
    fun getHiresBetweenDatesWithCustomer(startDate: Long, endDate: Long): Flow<List<ScheduledHireWithCustomer>>

    @Transaction
    @Query("SELECT * FROM scheduled_hires WHERE timestampInMillis >= :fromTime ORDER BY timestampInMillis ASC")
    fun getUpcomingHiresWithCustomer(fromTime: Long): Flow<List<ScheduledHireWithCustomer>>

    @Transaction
    @Query("SELECT * FROM scheduled_hires ORDER BY timestampInMillis ASC")
    fun getAllScheduledHiresWithCustomer(): Flow<List<ScheduledHireWithCustomer>>
}
