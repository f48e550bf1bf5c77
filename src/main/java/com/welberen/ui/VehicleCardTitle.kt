/*
 * Draws a vehicle's brand and model as one small, bold, car-prefixed label.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.data.local.entity.Vehicle

@Composable
fun VehicleCardTitle(vehicle: Vehicle) {
    // trim removes only the trailing space left by an empty model: brand Fiat with an empty model
    // gives the emoji and Fiat. An empty brand keeps the inner double space.
    val title = "🚗 ${vehicle.brand} ${vehicle.model}".trim()
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
