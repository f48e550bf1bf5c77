/*
 * Draws a compact meter panel for an overlay that shows tracking status, distance and fare, with
 * buttons that drive the ride and mileage tracking services. The tracking flag and distance arrive
 * as Compose State, so reading them inside invoke() makes the panel recompose when they change.
 * The fare is a plain Double captured at construction, so a new fare needs a new instance. The
 * controls switch on the tracking flag: idle shows a start button, while active shows pause and
 * open-app buttons.
 */
package com.welberen.service

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * The context is passed to the service start, stop and pause helpers, and onOpenMainApp is run
 * as-is when the open-app button is pressed.
 */
class ExpandedDashboardOverlayContent(
    private val liveTotalFare: Double,
    private val isTrackingActive: State<Boolean>,
    private val currentDistanceKm: State<Double>,
    private val context: Context,
    private val onOpenMainApp: () -> Unit
) { 
    /**
     * Declared as the invoke operator so a caller can render an instance by calling it like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Status Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot and the label read the same flag, so both are green together when
                // tracking and slate grey together when idle.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                if (isTrackingActive.value) Color(0xFF34D399) else Color(0xFF94A3B8),
                                shape = CircleShape
                            )
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = if (isTrackingActive.value) "Virtual Meter Active" else "Meter Idle",
                        color = if (isTrackingActive.value) Color(0xFF34D399) else Color(0xFF94A3B8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Formatting with Locale.US keeps a dot as the decimal separator on every device;
                // for example 3.456 is shown as "3.46 km".
                Text(
                    text = String.format(Locale.US, "%.2f km", currentDistanceKm.value),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // Fare Metric display
            Text(
                text = String.format(Locale.US, "LKR %,.2f", liveTotalFare),
                color = Color(0xFF10B981),
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )

            // Controls Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Which buttons appear depends only on isTrackingActive, so pressing a button
                // changes this row only after the State passed in is updated.
                if (!isTrackingActive.value) {
                    // As the only child in the row, this button takes the full width through
                    // fillMaxWidth. Its handler stops the mileage tracker before starting ride
                    // tracking.
                    Button(
                        onClick = {
                            // Switch from mileage tracking to ride tracking
                            MileageTrackerService.stopService(context)
                            RideTrackingService.startService(context)
                        },
                        modifier = Modifier.fillMaxWidth().height(38.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                        content = {
                            Text(
                                text = "▶ START RIDE",
                                color = Color.Black,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    )
                } else {
                    // Each active-state button has weight(1f), so the two split the row width
                    // evenly after the 8.dp gap. This one only pauses ride tracking and leaves the
                    // mileage tracker as it is.
                    Button(
                        onClick = {
                            // Pause ride tracking
                            RideTrackingService.pauseService(context)
                        },
                        modifier = Modifier.weight(1f).height(38.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B)),
                        content = {
                            Text(
                                text = "⏸ SLEEP",
                                color = Color.Black,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    )

                    // Opening the app is left entirely to the callback, and this button does not
                    // touch any tracking service.
                    Button(
                        onClick = {
                            onOpenMainApp()
                        },
                        modifier = Modifier.weight(1f).height(38.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)),
                        content = {
                            Text(
                                text = "📱 OPEN APP",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    )
                }
            }
        }
    }
}
