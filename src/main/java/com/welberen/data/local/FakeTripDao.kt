/*
 * Keeps trips in memory as a StateFlow list that each write replaces with a new list, so the flows
 * handed to callers re-emit after every insert, update or delete.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.TripDao
import com.welberen.data.local.entity.Trip
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeTripDao : TripDao {

    private val _trips = MutableStateFlow<List<Trip>>(emptyList())

    override suspend fun insertTrip(trip: Trip): Long {
        // New ids continue from the highest stored id, starting at 1
        val nextId = (_trips.value.maxOfOrNull { it.id } ?: 0L) + 1L
        // Any id already set on the passed trip is ignored; with stored ids 2 and 5, for example,
        // the new trip gets id 6.
        val newTrip = trip.copy(id = nextId)
        _trips.value = _trips.value + newTrip
        return nextId
    }

    override suspend fun updateTrip(trip: Trip) {
        // A trip whose id matches no stored trip changes nothing.
        _trips.value = _trips.value.map { if (it.id == trip.id) trip else it }
    }

    override suspend fun deleteTrip(trip: Trip) {
        _trips.value = _trips.value.filterNot { it.id == trip.id }
    }

    override suspend fun deleteTripById(id: Long) {
        _trips.value = _trips.value.filterNot { it.id == id }
    }

    override fun getTripsForCustomer(customerId: Long): Flow<List<Trip>> =
        _trips.map { list -> list.filter { it.customerId == customerId } }

    /**
     * Reads the current list once rather than observing it, and both date bounds are inclusive.
     */
    override suspend fun getTripsForCustomerBetweenDates(
        customerId: Long,
        startDate: Long,
        endDate: Long
    ): List<Trip> =
        _trips.value.filter { trip ->
            trip.customerId == customerId && trip.date in startDate..endDate
        }

    override fun getAllTrips(): Flow<List<Trip>> = _trips
}
