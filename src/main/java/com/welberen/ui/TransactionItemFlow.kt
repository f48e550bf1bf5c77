package com.welberen.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each value of the upstream flow to a list of [TransactionItem]s via [TransactionItemCollector].
 */
internal class TransactionItemFlow(
    private val flow: Flow<Any?>,
    private val model: MainViewModel
) : Flow<List<TransactionItem>> {
    /**
     * A new TransactionItemCollector is built on every collect call, wrapping that call's
     * downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<List<TransactionItem>>) {
        flow.collect(TransactionItemCollector(collector, model))
    }
}
