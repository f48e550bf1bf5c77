/*
 * Draws the circular start-ride button only while the shared ride-active flag is false. The button
 * sits in a 120 dp circle moved 85 dp down. A tap gives haptic feedback and checks the two
 * location permissions, warning only when both are missing. It then sets the flag and asks
 * RideTrackingService to start. Setting the flag removes this button on the next recomposition,
 * and it also updates any other composable reading the same holder.
 */
package com.welberen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.welberen.service.RideTrackingService

class StartRideFabContent(
    private val isDarkMode: Boolean,
    private val isRideActiveState: MutableState<Boolean>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hide FAB if ride is active
        if (!isRideActiveState.value) {
            // This is read during composition because a CompositionLocal cannot be read inside the
            // non-composable click lambda, which captures the value instead.
            val haptic = LocalHapticFeedback.current

            // The 120 dp circle uses the screen background colour and 8 dp of padding, which
            // leaves a ring of that colour around a 104 dp button. The 85 dp offset moves the
            // circle down without changing the space it takes in layout.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .offset(y = 85.dp)
                    .background(
                        color = if (isDarkMode) Color(0xFF090D16) else Color(0xFFF4F6F9),
                        shape = CircleShape
                    )
                    .padding(8.dp)
                    .testTag("NavStartRideFab"),
                contentAlignment = Alignment.Center
            ) {
                // RIDE START
                // Main FAB Button Trigger
                val onFabClick: () -> Unit = remember(haptic, context) {
                        {
                            // The lambda is remembered per haptic and context pair and rebuilt
                            // only when either changes. Feedback comes before any check, so every
                            // tap is felt.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            
                            val hasFineLocation = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                            
                            val hasCoarseLocation = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED

                            // Either permission alone is enough to skip the warning. Fine granted
                            // with coarse denied, or the reverse, both skip the toast.
                            if (!hasFineLocation && !hasCoarseLocation) {
                                Toast.makeText(context, "Please grant Location Permission to start Virtual Meter!", Toast.LENGTH_SHORT).show()
                            }

                            // The ride starts even without permission; the toast only warns
                            isRideActiveState.value = true
                            // The flag is set before this call, so if startService throws, the
                            // ride still counts as active and this button stays hidden. The
                            // exception is only logged.
                            try {
                                RideTrackingService.startService(context)
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error starting RideTrackingService", e)
                            }
                        }
                    }
                // fillMaxSize fills the padded box, so the button is 104 dp across. Zero default
                // and pressed elevation keep it flat inside the ring.
                FloatingActionButton(
                    onClick = onFabClick,
                    modifier = Modifier.fillMaxSize(),
                    shape = CircleShape,
                    containerColor = Color(0xFF10B981), // Green
                    contentColor = Color.White,
                    elevation = FloatingActionButtonDefaults.elevation(
                        defaultElevation = 0.dp,
                        pressedElevation = 0.dp
                    )
                ) {
                    // This test tag is on the inner column, apart from NavStartRideFab on the
                    // outer box, so tests can target either layer.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("StartRideButton"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        // Two separate Text calls stack START above RIDE in the centred column, so
                        // the split does not depend on line wrapping.
                        Text(
                            text = "START",
                            fontWeight = FontWeight.Black,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = "RIDE",
                            fontWeight = FontWeight.Black,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
