/*
 * Holds one ledger feed row and builds a key that stays distinct across its source tables.
 */
package com.welberen.ui

/**
 * One row of the ledger feed: an income (isIncome true) or an expense. Incomes and expenses are
 * numbered in separate tables, so uniqueKey adds the kind to the id. A transfer (isTransfer) is a
 * bucket movement from the ledger table.
 */
data class TransactionItem(
    val id: Long,
    val amount: Double,
    val date: Long,
    val title: String,
    val isIncome: Boolean,
    val vehicleId: Long = 0,
    val isTransfer: Boolean = false
) {
    /**
     * Transfer is checked before isIncome, so a transfer always gets "transfer_" whatever isIncome
     * says; an income with id 7 gives "income_7", and the row test tag reuses this key.
     */
    val uniqueKey: String get() = (if (isTransfer) "transfer_" else if (isIncome) "income_" else "expense_") + id
}
