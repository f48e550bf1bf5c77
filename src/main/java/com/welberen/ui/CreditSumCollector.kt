/*
 * Forwards the summed amount of each received credit-ride list to the wrapped collector.
 */
package com.welberen.ui

import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.FlowCollector

internal class CreditSumCollector<T>(
    private val collector: FlowCollector<Double>
) : FlowCollector<List<CreditRide>> {

    override suspend fun emit(value: List<CreditRide>) {
        // An empty list sums to 0.0.
        collector.emit(value.sumOf { it.amount })
    }
}
