package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.Driver
import kotlinx.coroutines.flow.Flow

@Dao
interface DriverDao {
    /**
     * A driver with an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDriver(driver: Driver): Long

    @Update
    suspend fun updateDriver(driver: Driver)

    /**
     * The app keeps one driver profile: the most recently inserted row, or null before any.
     */
    @Query("SELECT * FROM drivers ORDER BY id DESC LIMIT 1")
    fun getDriver(): Flow<Driver?>

    @Query("SELECT * FROM drivers WHERE id = :id")
    suspend fun getDriverById(id: Long): Driver?
}
