/*
 * Logs a trips flow error, then emits an empty list in place of the failed data.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Trip
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Trip>>.emitTripsFailure(
    e: Throwable
) {
    Log.e("MainViewModel", "trips error", e)
    emit(emptyList())
}
