package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.flow.Flow

/**
 * At most one vehicle is active: inserting an active vehicle or setting one active clears the
 * others. The mileage and fuel updates change only their own column.
 */
@Dao
interface VehicleDao {
    /**
     * Inserts the row as given, without the single-active rule; insertVehicle applies it.
     */
    @Insert
    suspend fun insertVehicleRow(vehicle: Vehicle): Long

    @Transaction
    suspend fun insertVehicle(vehicle: Vehicle): Long {
        if (vehicle.isActive) clearAllActiveVehicles()
        return insertVehicleRow(vehicle)
    }

    /**
     * Stores the vehicle as given; the single-active rule is not enforced here.
     */
    @Update
    suspend fun updateVehicle(vehicle: Vehicle)

    @Delete
    suspend fun deleteVehicle(vehicle: Vehicle)

    /**
     * The active vehicle first, the rest in insertion order.
     */
    @Query("SELECT * FROM vehicles ORDER BY isActive DESC, id ASC")
    fun getAllVehicles(): Flow<List<Vehicle>>

    @Query("SELECT * FROM vehicles WHERE isActive = 1 LIMIT 1")
    fun getActiveVehicle(): Flow<Vehicle?>

    /**
     * The active vehicle, else the first one; null only when there is no vehicle.
     */
    @Query("SELECT * FROM vehicles ORDER BY isActive DESC, id ASC LIMIT 1")
    suspend fun getPrimaryVehicleSync(): Vehicle?

    @Query("SELECT * FROM vehicles WHERE id = :id")
    suspend fun getVehicleById(id: Long): Vehicle?

    @Query("UPDATE vehicles SET isActive = 0")
    suspend fun clearAllActiveVehicles()

    /**
     * Makes this vehicle the only active one; an unknown id leaves every vehicle inactive.
     */
    @Query("UPDATE vehicles SET isActive = (id = :vehicleId)")
    suspend fun setActiveVehicleById(vehicleId: Long)

    @Query("UPDATE vehicles SET isActive = (id = :vehicleId)")
    suspend fun setActiveVehicle(vehicleId: Long)

    @Query("UPDATE vehicles SET currentMileageKm = currentMileageKm + :addedKm WHERE id = :vehicleId")
    suspend fun incrementVehicleMileage(vehicleId: Long, addedKm: Double)

    @Query("UPDATE vehicles SET nextOilChangeKm = :nextOilKm WHERE id = :vehicleId")
    suspend fun resetOilChangeMileage(vehicleId: Long, nextOilKm: Double)

    @Query("UPDATE vehicles SET nextFullServiceKm = :nextServiceKm WHERE id = :vehicleId")
    suspend fun resetFullServiceMileage(vehicleId: Long, nextServiceKm: Double)

    @Query("UPDATE vehicles SET nextTyreChangeKm = :nextTyreKm WHERE id = :vehicleId")
    suspend fun resetTyreChangeMileage(vehicleId: Long, nextTyreKm: Double)

    @Query("UPDATE vehicles SET nextTyreRotationKm = :nextRotationKm WHERE id = :vehicleId")
    suspend fun resetTyreRotationMileage(vehicleId: Long, nextRotationKm: Double)

    @Query("UPDATE vehicles SET currentFuelLiters = :fuelLiters WHERE id = :vehicleId")
    suspend fun updateVehicleFuelLevel(vehicleId: Long, fuelLiters: Double)
}
