package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.Flow

@Dao
interface CreditRideDao {
    @Insert
    suspend fun insertCreditRide(ride: CreditRide): Long

    @Update
    suspend fun updateCreditRide(ride: CreditRide)

    @Delete
    suspend fun deleteCreditRide(ride: CreditRide)

    @Query("DELETE FROM credit_rides WHERE id = :id")
    suspend fun deleteCreditRideById(id: Long)

    @Query("SELECT * FROM credit_rides WHERE clientId = :clientId")
    fun getCreditRidesForClientFlow(clientId: Long): Flow<List<CreditRide>>

    @Query("SELECT * FROM credit_rides WHERE clientId = :clientId AND isSettled = 0")
    suspend fun getUnsettledCreditRidesForClient(clientId: Long): List<CreditRide>

    @Query("SELECT * FROM credit_rides WHERE clientId = :clientId AND isSettled = 0")
    fun getUnsettledCreditRidesForClientFlow(clientId: Long): Flow<List<CreditRide>>

    @Query("SELECT * FROM credit_rides WHERE isSettled = 0")
    fun getAllUnsettledCreditRides(): Flow<List<CreditRide>>

    @Query("SELECT * FROM credit_rides")
    fun getAllCreditRides(): Flow<List<CreditRide>>

    /**
     * Settles every open ride of the client at once; other clients' rides are untouched.
     */
    @Query("UPDATE credit_rides SET isSettled = 1 WHERE clientId = :clientId AND isSettled = 0")
    suspend fun markClientRidesAsSettled(clientId: Long)
}
