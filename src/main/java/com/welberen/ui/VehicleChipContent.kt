/*
 * Draws a compact vehicle chip as a callable composable: a row holding the active vehicle's type
 * icon, its number in bold white text and an amber dropdown arrow. The vehicle is read from a
 * State inside the content rather than copied at construction, so each run of the content reflects
 * that state's current value.
 */
package com.welberen.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType

internal class VehicleChipContent(
  private val activeVehicle: State<Vehicle?>
) : (Composer, Int) -> Unit {

  // A composable lambda is invoked at runtime with the composer and the change flags.
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  private val content = (@Composable {
    Row(
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Image(
        painter = painterResource((activeVehicle.value?.vehicleType ?: VehicleType.THREE_WHEELER).iconResId),
        contentDescription = activeVehicle.value?.vehicleType?.displayName ?: "Vehicle",
        modifier = Modifier.size(18.dp),
        contentScale = ContentScale.Fit
      )
      Spacer(modifier = Modifier.width(6.dp))
      // A null vehicle shows "Select" instead of an empty label.
      Text(
        text = activeVehicle.value?.vehicleNumber ?: "Select",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
      )
      Spacer(modifier = Modifier.width(2.dp))
      // The arrow is decorative, so its null content description makes accessibility services skip
      // it.
      Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFFFFB800)
      )
    }
  }) as (Composer, Int) -> Unit

  override fun invoke(composer: Composer, changed: Int) {
    content(composer, changed)
  }
}
