/*
 * Re-checks the window against the current clock on every new source list; list order, not the
 * earliest timestamp, decides which match wins.
 */
package com.welberen.ui

import com.welberen.data.local.entity.ScheduledHireWithCustomer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Emits the first hire scheduled within the next 24 hours, or null.
internal fun NextScheduledHireFlow(
    source: Flow<List<ScheduledHireWithCustomer>>
): Flow<ScheduledHireWithCustomer?> = flow {
    source.collect { list ->
        val now = System.currentTimeMillis()
        val oneDayLater = now + 86400000L
        emit(
            list.firstOrNull { item ->
                val ts = item.scheduledHire.timestampInMillis
                // The bounds are inclusive, so a hire exactly 24 hours ahead still counts.
                ts >= now && ts <= oneDayLater
            }
        )
    }
}
