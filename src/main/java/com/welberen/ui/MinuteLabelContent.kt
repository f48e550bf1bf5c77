/*
 * Renders a fixed minute count as small, centered, bold white text with vertical padding; the
 * value is set at construction and drawn whenever the instance is invoked inside a composable.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small bold label showing a minute value. */
internal class MinuteLabelContent(
    private val mins: Int,
) {
    /**
     * The invoke operator lets an instance be called like a composable function, for example
     * MinuteLabelContent(5)() draws "5".
     */
    @Composable
    operator fun invoke() {
            Text(
                text = mins.toString(),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 5.dp)
            )
        
    }
}
