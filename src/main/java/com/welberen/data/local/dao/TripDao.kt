package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.Trip
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    @Insert
    suspend fun insertTrip(trip: Trip): Long

    @Update
    suspend fun updateTrip(trip: Trip)

    @Delete
    suspend fun deleteTrip(trip: Trip)

    @Query("DELETE FROM trip WHERE id = :id")
    suspend fun deleteTripById(id: Long)

    @Query("SELECT * FROM trip WHERE customerId = :customerId")
    fun getTripsForCustomer(customerId: Long): Flow<List<Trip>>

    /**
     * Both date bounds are inclusive; reads once instead of observing.
     */
    @Query("SELECT * FROM trip WHERE customerId = :customerId AND date BETWEEN :startDate AND :endDate")
    suspend fun getTripsForCustomerBetweenDates(customerId: Long, startDate: Long, endDate: Long): List<Trip>

    @Query("SELECT * FROM trip")
    fun getAllTrips(): Flow<List<Trip>>
}
