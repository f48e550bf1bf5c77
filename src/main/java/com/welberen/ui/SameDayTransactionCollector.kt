/*
 * Forwards only the transactions whose date isSameDay matches against the current time.
 */
package com.welberen.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SameDayTransactionCollector<T>(
    private val collector: FlowCollector<List<TransactionItem>>,
    private val viewModel: MainViewModel
) : FlowCollector<List<TransactionItem>> {

    override suspend fun emit(value: List<TransactionItem>) {
        // Read once per list, so every item is compared with the same instant.
        val now = System.currentTimeMillis()
        collector.emit(
            value.filter {
                viewModel.isSameDay(it.date, now)
            }
        )
    }
}
