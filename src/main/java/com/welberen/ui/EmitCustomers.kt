/*
 * Streams all customers from the database DAO, else from the view model's customer DAO.
 */
package com.welberen.ui

import android.util.Log

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

fun MainViewModel.emitCustomers(refreshCount: Any?) = flow {
    refreshCount as Int
    emitAll(
        (getDb()?.customerDao()?.getAllCustomers() ?: customerDao.getAllCustomers())
        .catch {
            // Upstream failures are logged, then one empty list ends the stream.
            Log.e("MainViewModel", "customers error", it)
            emit(emptyList())
        }
    )
}
