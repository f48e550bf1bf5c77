package com.welberen.data.local.entity

/**
 * Kind of a scheduled hire; reminders carry it by name and show its emoji.
 */
enum class HireType(val emoji: String) {
    REGULAR("🛺")
}
