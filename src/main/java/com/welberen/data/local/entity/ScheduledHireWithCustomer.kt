/*
 * Loads a scheduled hire together with the customer whose id matches its clientId.
 */
package com.welberen.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class ScheduledHireWithCustomer(
    @Embedded val scheduledHire: ScheduledHire,
    @Relation(
        parentColumn = "clientId",
        entityColumn = "id"
    )
    val customer: Customer?
) {
    /**
     * Uses the linked customer's name first, then a non-blank clientName, and otherwise "Client".
     */
    val resolvedClientName: String
        get() = customer?.name ?: if (scheduledHire.clientName.isBlank()) "Client" else scheduledHire.clientName

    /**
     * Empty when no customer is linked.
     */
    val resolvedClientPhone: String
        get() = customer?.phone ?: ""
}
