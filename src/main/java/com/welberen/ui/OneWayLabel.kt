/*
 * Draws the one-way option as a centered row holding a 12 dp circle and a bold 11 sp caption, with
 * every color taken from the single isOneWay flag. It keeps no state and takes no click handler,
 * so the caller decides the selection and recomposes this with the new flag.
 */
package com.welberen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Radio-style option label: filled dot when selected, outlined dot otherwise
@Composable
fun OneWayLabel(isOneWay: Boolean) {

        // The 8 dp horizontal and 6 dp vertical padding surround both children, and
        // CenterVertically keeps the dot level with the middle of the caption.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Selected gives a white fill with a zero-width border, and unselected gives a
            // transparent fill with a 1.5 dp gray ring; the dot stays 12 dp either way, so the row
            // does not shift when the flag flips.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(
                        if (isOneWay) Color.White else Color.Transparent,
                        CircleShape
                    )
                    .border(
                        width = if (isOneWay) 0.dp else 1.5.dp,
                        color = if (isOneWay) Color.Transparent else Color(0xFF64748B),
                        shape = CircleShape
                    )
            )
            // A fixed 6 dp gap separates the dot from the caption in both states.
            Spacer(modifier = Modifier.width(6.dp))
            // The caption turns white along with the dot when selected; otherwise it uses a gray
            // distinct from the ring color.
            Text(
                "1-Way (Empty Return)",
                color = if (isOneWay) Color.White else Color(0xFF94A3B8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
}
