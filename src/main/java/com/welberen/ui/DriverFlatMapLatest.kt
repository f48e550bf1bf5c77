/*
 * Streams the driver record from the DAO reached through getDb, else the view model's driverDao,
 * else a single null; any upstream exception becomes one null emission.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Driver
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.driverFlatMapLatest(
    viewModel: MainViewModel,
    value: Any
) {
    emitAll(
        (
            viewModel.getDb()?.driverDao()?.getDriver()
                ?: viewModel.driverDao?.getDriver()
                ?: flowOf<Driver?>(null)
        ).catch { emit(null) }
    )
}
