/*
 * Draws the bold amber heading above the upcoming-hires list, showing how many hires it holds.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welberen.data.local.entity.ScheduledHireWithCustomer

/**
 * The LazyItemScope receiver means it can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.UpcomingHiresHeader(upcomingHires: List<ScheduledHireWithCustomer>) {
    // The count is the list size, so three hires show "(3)" and an empty list shows "(0)".
    Text(
        "🗓️ UPCOMING HIRES (${upcomingHires.size})",
        style = MaterialTheme.typography.labelLarge,
        color = Color(0xFFF59E0B),
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}
