/*
 * Keeps at most one driver in memory as a DriverDao: insert and update replace it, getDriver emits
 * each change, and getDriverById returns it only on a matching id.
 */
package com.welberen.data.local

import com.welberen.data.local.dao.DriverDao
import com.welberen.data.local.entity.Driver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class FakeDriverDao : DriverDao {
    private val _driver = MutableStateFlow<Driver?>(null)

    override suspend fun insertDriver(driver: Driver): Long {
        // An id of 0 becomes 1, so inserting a driver with id 0 stores and returns 1.
        val id = if (driver.id == 0L) 1L else driver.id
        val newDriver = driver.copy(id = id)
        _driver.value = newDriver
        return id
    }

    override suspend fun updateDriver(driver: Driver) {
        // Stores the driver as given, with no id check or change.
        _driver.value = driver
    }

    override fun getDriver(): Flow<Driver?> = _driver

    override suspend fun getDriverById(id: Long): Driver? {
        return if (_driver.value?.id == id) _driver.value else null
    }
}
