/*
 * Keeps scheduled hires in memory behind the ScheduledHireDao interface, with one MutableStateFlow
 * holding the whole list. Every write replaces that list, and every read either takes a snapshot
 * of it or maps the flow, so collectors of the returned flows see each change. The queries joined
 * with customers pair each hire with a null customer, because no customer data is stored here.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.ScheduledHireDao
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class FakeScheduledHireDao : ScheduledHireDao {
    private val _scheduledHires = MutableStateFlow<List<ScheduledHire>>(emptyList())

    override fun getAllScheduledHires(): Flow<List<ScheduledHire>> {
        return _scheduledHires
    }

    override suspend fun insertScheduledHire(hire: ScheduledHire): Long {
        // The new id is one more than the largest id held, or 1 for an empty list, and the
        // incoming hire's id is ignored. For example, ids 1 and 4 give 5, and deleting the hire
        // with the largest id lets that id be reused.
        val newId = (_scheduledHires.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newHire = hire.copy(id = newId)
        _scheduledHires.value = _scheduledHires.value + newHire
        return newId
    }

    override suspend fun updateScheduledHire(hire: ScheduledHire) {
        // If no hire has a matching id, the list stays the same and nothing is added.
        _scheduledHires.value = _scheduledHires.value.map { if (it.id == hire.id) hire else it }
    }

    override suspend fun deleteScheduledHire(hire: ScheduledHire) {
        _scheduledHires.value = _scheduledHires.value.filter { it.id != hire.id }
    }

    override suspend fun deleteScheduledHireById(id: Long) {
        _scheduledHires.value = _scheduledHires.value.filter { it.id != id }
    }

    override suspend fun getScheduledHireById(id: Long): ScheduledHire? {
        return _scheduledHires.value.find { it.id == id }
    }

    override fun getHiresBetweenDatesWithCustomer(startDate: Long, endDate: Long): Flow<List<ScheduledHireWithCustomer>> {
        // Both date bounds are inclusive.
        return _scheduledHires.map { list ->
            list.filter { it.timestampInMillis in startDate..endDate }
                .map { ScheduledHireWithCustomer(it, null) }
        }
    }

    override fun getUpcomingHiresWithCustomer(fromTime: Long): Flow<List<ScheduledHireWithCustomer>> {
        return _scheduledHires.map { list ->
            list.filter { it.timestampInMillis >= fromTime }
                .map { ScheduledHireWithCustomer(it, null) }
        }
    }

    override fun getAllScheduledHiresWithCustomer(): Flow<List<ScheduledHireWithCustomer>> {
        return _scheduledHires.map { list ->
            list.map { ScheduledHireWithCustomer(it, null) }
        }
    }
}
