package com.welberen.ui

import com.welberen.data.local.entity.Expense

/** Total expenses for the given vehicle plus unassigned ones (vehicleId 0); all expenses when vehicleId is null. */
internal fun totalExpenseForVehicle(expenses: List<Expense>, vehicleId: Long?): Double {
    // Example: vehicleId 3 sums expenses tagged 3 or 0 and skips vehicle 5. An empty list gives
    // 0.0.
    val filtered = expenses.filter { e ->
        vehicleId == null || e.vehicleId == vehicleId || e.vehicleId == 0L
    }
    return filtered.sumOf { it.amount }
}
