/*
 * Shows how much is owed: a positive total renders as a fixed-locale amount, while zero, negative
 * or NaN totals fall through to the localized settled string.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import java.util.Locale

// Amber label with the outstanding amount, or green "settled" label when nothing is due.
@Composable
internal fun DueStatusText(totalDue: Double) {
    // Locale.US pins comma grouping and a dot decimal whatever the device locale, so 1234.5
    // renders as "Due: LKR 1,234.50"; unlike the settled text, this prefix is hardcoded rather
    // than a string resource.
    Text(
        text = if (totalDue > 0) "Due: LKR ${String.format(Locale.US, "%,.2f", totalDue)}" else stringResource(R.string.status_settled),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (totalDue > 0) Color(0xFFF59E0B) else Color(0xFF10B981),
        fontSize = 12.sp,
        fontWeight = FontWeight.Black
    )
}
