/*
 * Passes downstream only the documents whose expiry falls at or before seven days from when each
 * list arrives.
 */
package com.welberen.ui

import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.FlowCollector

internal class ExpiringDocumentsCollector<T>(
    private val collector: FlowCollector<List<VehicleDocument>>
) : FlowCollector<List<VehicleDocument>> {

    override suspend fun emit(value: List<VehicleDocument>) {
        val limit = System.currentTimeMillis() + (86400000L * 7)
        collector.emit(
            value.filter {
                // With no lower bound, documents that have already expired also pass.
                it.expiryDate <= limit
            }
        )
    }
}
