package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.ScheduledHireWithCustomer

/**
 * Delete-click action for a hire item: marks its scheduled hire for deletion.
 */
internal class HirePlannerDeleteAction(
    private val hireWithCust: ScheduledHireWithCustomer,
    private val hireToDelete: MutableState<ScheduledHire?>,
) : () -> Unit {
    /**
     * This only records the hire in hireToDelete. Nothing is deleted here.
     */
    override fun invoke() { hireToDelete.value = hireWithCust.scheduledHire }
}
