/*
 * Logs a failure of the driver flow, then emits null so collectors carry on with no driver.
 */
package com.welberen.ui

import android.util.Log
import com.welberen.data.local.entity.Driver
import kotlinx.coroutines.flow.FlowCollector

private suspend fun handleDriverError(collector: FlowCollector<Driver?>, e: Throwable) {
    Log.e("MainViewModel", "driver error", e)
    collector.emit(null)
}
