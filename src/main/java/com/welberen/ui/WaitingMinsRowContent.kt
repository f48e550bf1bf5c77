/*
 * Shows a waiting time in minutes between a minus and a plus button, and each button writes a new
 * value into viewModel.waitingHours, converted from minutes to hours. The displayed minutes are a
 * constructor value, so the row shows a change only when a caller builds it again with a new
 * waitingMins.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row of −5 min / waiting minutes / +5 min controls. */
internal class WaitingMinsRowContent(
    private val waitingMins: Int,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke() {
        // SpaceBetween pushes the two buttons to the row's edges and keeps the minute label
        // between them.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Steps down by 5 and clamps at 0: 20 gives 15/60 = 0.25 hours, while 3 gives max(0,
            // -2) = 0.
            Surface(
                onClick = { viewModel.waitingHours = Math.max(0, waitingMins - 5).toDouble() / 60.0 },
                modifier = Modifier.size(28.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFF132238)
            ) { Box(contentAlignment = Alignment.Center) { Text("−", color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
            // Bottom alignment keeps the 16sp number and 11sp unit on a shared bottom edge.
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                Text("$waitingMins ", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("min", color = Color(0xFF94A3B8), fontSize = 11.sp)
            }
            // Adds 5 with no upper bound, converting to Double first so 20 gives 25/60 ≈ 0.417
            // hours.
            Surface(
                onClick = { viewModel.waitingHours = (waitingMins + 5).toDouble() / 60.0 },
                modifier = Modifier.size(28.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFF132238)
            ) { Box(contentAlignment = Alignment.Center) { Text("+", color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
        }
    }
}
