/*
 * Keeps credit rides in memory in a MutableStateFlow list and implements CreditRideDao over it.
 * Every write builds a new list and assigns it, so the Flow-returning queries, which map and
 * filter that state, emit again after each change. The suspend queries read the current list once
 * and do not observe later writes. IDs come from the list itself, so state is lost when the
 * instance goes away.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.CreditRideDao
import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeCreditRideDao : CreditRideDao {
    private val _creditRides = MutableStateFlow<List<CreditRide>>(emptyList())

    override suspend fun insertCreditRide(ride: CreditRide): Long {
        // The new id is the highest existing id plus one, or 1 when the list is empty; ids 3 and 7
        // give 8. Any id on the passed ride is overwritten, and deleting the highest id lets it be
        // handed out again.
        val newId = (_creditRides.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newRide = ride.copy(id = newId)
        _creditRides.value = _creditRides.value + newRide
        return newId
    }

    /**
     * Matches by id only; if no stored ride has that id, the list is unchanged and nothing is
     * inserted.
     */
    override suspend fun updateCreditRide(ride: CreditRide) {
        _creditRides.value = _creditRides.value.map {
            if (it.id == ride.id) ride else it
        }
    }

    override suspend fun deleteCreditRide(ride: CreditRide) {
        _creditRides.value = _creditRides.value.filter { it.id != ride.id }
    }

    override suspend fun deleteCreditRideById(id: Long) {
        _creditRides.value = _creditRides.value.filter { it.id != id }
    }

    override fun getCreditRidesForClientFlow(clientId: Long): Flow<List<CreditRide>> {
        return _creditRides.map { rides ->
            rides.filter { it.clientId == clientId }
        }
    }

    override suspend fun getUnsettledCreditRidesForClient(clientId: Long): List<CreditRide> {
        return _creditRides.value.filter { it.clientId == clientId && !it.isSettled }
    }

    override fun getUnsettledCreditRidesForClientFlow(clientId: Long): Flow<List<CreditRide>> {
        return _creditRides.map { rides ->
            rides.filter { it.clientId == clientId && !it.isSettled }
        }
    }

    override fun getAllUnsettledCreditRides(): Flow<List<CreditRide>> {
        return _creditRides.map { rides ->
            rides.filter { !it.isSettled }
        }
    }

    override fun getAllCreditRides(): Flow<List<CreditRide>> {
        // Exposes the state itself, which StateFlow conflates by equality, so a write yielding an
        // equal list emits nothing.
        return _creditRides
    }

    /**
     * Only that client's unsettled rides are copied; rides already settled or of other clients
     * keep their instances.
     */
    override suspend fun markClientRidesAsSettled(clientId: Long) {
        _creditRides.value = _creditRides.value.map { ride ->
            if (ride.clientId == clientId && !ride.isSettled) {
                ride.copy(isSettled = true)
            } else {
                ride
            }
        }
    }
}
