/*
 * Lists the ways a scheduled hire can repeat, each with a string resource and an emoji.
 */
package com.welberen.data.local.entity

import com.welberen.R

enum class RecurrenceType(val labelResId: Int, val emoji: String) {
    NONE(R.string.recurrence_none, "1️⃣"),
    WEEKDAYS(R.string.recurrence_weekdays, "🏫"),
    DAILY(R.string.recurrence_daily, "🔄"),
    WEEKLY(R.string.recurrence_weekly, "📅")
}
