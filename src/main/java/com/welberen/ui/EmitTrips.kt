/*
 * Streams all trips from the database DAO, else the view model's trip DAO; upstream errors become
 * one final empty list.
 */
package com.welberen.ui

import android.util.Log

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

fun MainViewModel.emitTrips(refreshCount: Any?) = flow {
    refreshCount as Int
    emitAll(
        (getDb()?.tripDao()?.getAllTrips() ?: tripDao.getAllTrips())
        .catch {
            Log.e("MainViewModel", "trips error", it)
            emit(emptyList())
        }
    )
}
