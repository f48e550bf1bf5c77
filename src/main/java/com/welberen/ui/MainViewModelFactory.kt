/*
 * Supplies the DAOs and optional context to MainViewModel when a ViewModelProvider asks for one;
 * create is its only path and rejects any other view model class.
 */
package com.welberen.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welberen.data.local.dao.CreditRideDao
import com.welberen.data.local.dao.CustomerDao
import com.welberen.data.local.dao.DriverDao
import com.welberen.data.local.dao.ExpenseDao
import com.welberen.data.local.dao.IncomeDao
import com.welberen.data.local.dao.ScheduledHireDao
import com.welberen.data.local.dao.TripDao
import com.welberen.data.local.dao.VehicleDao
import com.welberen.data.local.dao.VehicleDocumentDao

/**
 * The first four DAOs are required, and the rest default to null and are forwarded unchanged, null
 * included.
 */
class MainViewModelFactory(
    private val incomeDao: IncomeDao,
    private val expenseDao: ExpenseDao,
    private val customerDao: CustomerDao,
    private val tripDao: TripDao,
    private val vehicleDocumentDao: VehicleDocumentDao? = null,
    private val driverDao: DriverDao? = null,
    private val vehicleDao: VehicleDao? = null,
    private val creditRideDao: CreditRideDao? = null,
    private val scheduledHireDao: ScheduledHireDao? = null,
    private val appContext: Context? = null
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts MainViewModel's supertypes, such as ViewModel itself, since a
        // MainViewModel can be returned as any of them.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            // The cast is unchecked, but the check above ensures a MainViewModel is a T.
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(
                incomeDao, expenseDao, customerDao, tripDao,
                vehicleDocumentDao, driverDao, vehicleDao,
                creditRideDao = creditRideDao,
                scheduledHireDao = scheduledHireDao,
                appContext = appContext
            ) as T
        }
        // Any unrelated class fails here rather than returning a wrong type.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
