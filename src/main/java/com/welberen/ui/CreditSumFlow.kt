/*
 * Turns each credit-ride list from the source into the sum of its amounts; empty lists give 0.0.
 */
package com.welberen.ui

import com.welberen.data.local.entity.CreditRide
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun CreditSumFlow(rides: Flow<List<CreditRide>>): Flow<Double> = flow {
    rides.collect { list ->
        emit(list.sumOf { it.amount })
    }
}
