/*
 * Streams all credit rides, trying the database DAO, then the view model's DAO, else one empty
 * list.
 */
package com.welberen.ui

import android.util.Log

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

fun MainViewModel.emitCreditRides(refreshCount: Any?) = flow {
    // A non-Int argument throws on collection, outside the catch below.
    refreshCount as Int
    emitAll(
        (getDb()?.creditRideDao()?.getAllCreditRides()
            ?: creditRideDao?.getAllCreditRides() ?: flowOf(
            emptyList()
        ))
        .catch {
            Log.e("MainViewModel", "creditRides error", it)
            emit(emptyList())
        }
    )
}
