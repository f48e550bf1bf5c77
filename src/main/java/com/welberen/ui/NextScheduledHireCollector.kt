/*
 * Emits downstream the first hire, in list order, that falls within the next 24 hours of the
 * list's arrival, or null.
 */
package com.welberen.ui

import com.welberen.data.local.entity.ScheduledHireWithCustomer
import kotlinx.coroutines.flow.FlowCollector

internal class NextScheduledHireCollector<T>(
    private val collector: FlowCollector<ScheduledHireWithCustomer?>
) : FlowCollector<List<ScheduledHireWithCustomer>> {

    override suspend fun emit(value: List<ScheduledHireWithCustomer>) {
        val now = System.currentTimeMillis()
        val oneDayLater = now + 86400000L
        collector.emit(
            value.firstOrNull { item ->
                val ts = item.scheduledHire.timestampInMillis
                // Both ends are inclusive: with now at 0, 86,400,000 qualifies and 86,400,001 does
                // not.
                ts >= now && ts <= oneDayLater
            }
        )
    }
}
