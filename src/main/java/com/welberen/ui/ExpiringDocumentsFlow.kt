/*
 * Re-emits each source document list, keeping only entries expiring up to seven days ahead,
 * including ones that have already expired.
 */
package com.welberen.ui

import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun ExpiringDocumentsFlow(
    source: Flow<List<VehicleDocument>>
): Flow<List<VehicleDocument>> = flow {
    source.collect { list ->
        val limit = System.currentTimeMillis() + (86400000L * 7)
        emit(list.filter { it.expiryDate <= limit })
    }
}
