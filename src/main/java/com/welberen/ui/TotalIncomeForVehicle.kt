package com.welberen.ui

import com.welberen.data.local.entity.Income

/** Total income for the given vehicle plus unassigned ones (vehicleId 0); all income when vehicleId is null. */
internal fun totalIncomeForVehicle(incomes: List<Income>, vehicleId: Long?): Double {
    // Example: vehicleId 3 sums income tagged 3 or 0 and skips vehicle 5. An empty list gives 0.0.
    val filtered = incomes.filter { inc ->
        vehicleId == null || inc.vehicleId == vehicleId || inc.vehicleId == 0L
    }
    return filtered.sumOf { it.amount }
}
