/*
 * Names the categories a transaction can fall under, each with a label and an emoji.
 */
package com.welberen.data.local.entity

/**
 * Labels are fixed English text, not string resources.
 */
enum class TransactionCategory(val displayName: String, val emoji: String) {
    HIRE_INCOME("Hire Income", "💰"),
    FUEL("Fuel", "⛽"),
    SERVICE("Service / Maintenance", "🛠️"),
    INSURANCE("Insurance", "🛡️"),
    LEASING("Leasing / Loan", "📄"),
    PERSONAL("Personal / Living", "👤"),
    EMPTY_RETURN_LOSS("Empty Return Loss", "⚠️"),
    OTHER("Other", "📦")
}
