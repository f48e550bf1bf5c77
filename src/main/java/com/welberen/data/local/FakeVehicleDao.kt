/*
 * Keeps vehicles in memory behind VehicleDao, holding the whole list in one MutableStateFlow.
 * Every write builds a new list from the current value and assigns it back, so the flows from
 * getAllVehicles and getActiveVehicle emit after each change, while the suspend getters read the
 * current snapshot. Inserting an active vehicle, or activating one by id, leaves at most one
 * vehicle active.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.VehicleDao
import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeVehicleDao : VehicleDao {
    private val _vehicles = MutableStateFlow<List<Vehicle>>(emptyList())

    override suspend fun insertVehicle(vehicle: Vehicle): Long {
        // The id passed in is ignored and the new id is the highest stored id plus one, so ids 1
        // and 4 give 5 and an empty list gives 1; deleting the highest id lets it be handed out
        // again.
        val newId = (_vehicles.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newVehicle = vehicle.copy(id = newId)
        if (newVehicle.isActive) {
            // deactivate others and add
            _vehicles.value = _vehicles.value.map { it.copy(isActive = false) } + newVehicle
        } else {
            _vehicles.value = _vehicles.value + newVehicle
        }
        return newId
    }

    // Only the interface's own insertVehicle calls this, and the override above replaces that.
    override suspend fun insertVehicleRow(vehicle: Vehicle): Long = insertVehicle(vehicle)

    override suspend fun updateVehicle(vehicle: Vehicle) {
        // The whole record is replaced, isActive included, and an id not in the list changes
        // nothing.
        _vehicles.value = _vehicles.value.map { if (it.id == vehicle.id) vehicle else it }
    }

    override suspend fun deleteVehicle(vehicle: Vehicle) {
        _vehicles.value = _vehicles.value.filter { it.id != vehicle.id }
    }

    /**
     * Boolean orders false before true, so descending puts the active vehicle first, and the
     * stable sort keeps the rest in insertion order.
     */
    override fun getAllVehicles(): Flow<List<Vehicle>> = _vehicles.map { it.sortedByDescending { v -> v.isActive } }

    override fun getActiveVehicle(): Flow<Vehicle?> = _vehicles.map { list -> list.find { it.isActive } }

    /**
     * With none active this falls back to the earliest inserted vehicle, giving null only when the
     * list is empty.
     */
    override suspend fun getPrimaryVehicleSync(): Vehicle? = _vehicles.value.find { it.isActive } ?: _vehicles.value.firstOrNull()

    override suspend fun getVehicleById(id: Long): Vehicle? = _vehicles.value.find { it.id == id }

    override suspend fun clearAllActiveVehicles() {
        _vehicles.value = _vehicles.value.map { it.copy(isActive = false) }
    }

    override suspend fun setActiveVehicleById(vehicleId: Long) {
        // An id not in the list leaves no vehicle active.
        _vehicles.value = _vehicles.value.map { it.copy(isActive = it.id == vehicleId) }
    }

    override suspend fun setActiveVehicle(vehicleId: Long) {
        // Each step assigns a new list, so collectors may see the in-between state with no vehicle
        // active.
        clearAllActiveVehicles()
        setActiveVehicleById(vehicleId)
    }

    override suspend fun incrementVehicleMileage(vehicleId: Long, addedKm: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(currentMileageKm = it.currentMileageKm + addedKm) else it
        }
    }

    /**
     * Unlike the mileage increment, this and the other reset and fuel methods below store the
     * given value as is rather than adding to it.
     */
    override suspend fun resetOilChangeMileage(vehicleId: Long, nextOilKm: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(nextOilChangeKm = nextOilKm) else it
        }
    }

    override suspend fun resetFullServiceMileage(vehicleId: Long, nextServiceKm: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(nextFullServiceKm = nextServiceKm) else it
        }
    }

    override suspend fun resetTyreChangeMileage(vehicleId: Long, nextTyreKm: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(nextTyreChangeKm = nextTyreKm) else it
        }
    }

    override suspend fun resetTyreRotationMileage(vehicleId: Long, nextRotationKm: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(nextTyreRotationKm = nextRotationKm) else it
        }
    }

    override suspend fun updateVehicleFuelLevel(vehicleId: Long, fuelLiters: Double) {
        _vehicles.value = _vehicles.value.map {
            if (it.id == vehicleId) it.copy(currentFuelLiters = fuelLiters) else it
        }
    }
}
