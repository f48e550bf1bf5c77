/*
 * Holds customers in a MutableStateFlow list so CustomerDao works without a database. Writes
 * replace the whole list, getAllCustomers streams it, and getCustomerById reads the current
 * snapshot.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.CustomerDao
import com.welberen.data.local.entity.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class FakeCustomerDao : CustomerDao {
    private val _customers = MutableStateFlow<List<Customer>>(emptyList())

    override suspend fun insertCustomer(customer: Customer): Long {
        // The id is the current maximum plus one, starting at 1 for an empty list; the caller's id
        // is discarded.
        val newId = (_customers.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val newCustomer = customer.copy(id = newId)
        _customers.value = _customers.value + newCustomer
        return newId
    }

    /**
     * An id with no match leaves the list as it was; no row is added.
     */
    override suspend fun updateCustomer(customer: Customer) {
        _customers.value = _customers.value.map {
            if (it.id == customer.id) customer else it
        }
    }

    override suspend fun deleteCustomer(customer: Customer) {
        _customers.value = _customers.value.filter { it.id != customer.id }
    }

    override suspend fun deleteCustomerById(id: Long) {
        _customers.value = _customers.value.filter { it.id != id }
    }

    override fun getAllCustomers(): Flow<List<Customer>> {
        return _customers
    }

    /**
     * Returns null when no customer has the id.
     */
    override suspend fun getCustomerById(id: Long): Customer? {
        return _customers.value.find { it.id == id }
    }
}
