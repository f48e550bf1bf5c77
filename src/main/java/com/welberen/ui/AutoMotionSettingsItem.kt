/*
 * Renders the settings row that switches automatic motion sensing for the odometer on or off. The
 * switch position and subtitle are both read from isAutoMotionEnabledState. A toggle updates that
 * state, persists the choice and tells ActivityTransitionReceiver. It then registers or
 * unregisters activity transitions and shows a toast.
 */
package com.welberen.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welberen.receiver.ActivityTransitionReceiver
import com.welberen.service.MileageTrackerService
import com.welberen.util.ActivityRecognitionHelper
import com.welberen.util.ServiceStateUtil

@Composable
fun LazyItemScope.AutoMotionSettingsItem(
    isDarkMode: Boolean,
    context: Context,
    isAutoMotionEnabledState: MutableState<Boolean>
) {
    // isChecked and subtitle come from the same MutableState, so writing it in onCheckedChange
    // recomposes the row and both change together; the caller owns this state.
    SettingsSwitchItem(
        icon = Icons.Default.GpsFixed,
        title = "Auto Motion Sensing (Odometer)",
        subtitle = if (isAutoMotionEnabledState.value) "✓ Active (Auto-detects vehicle motion for odometer)" else "OFF (Prevents odometer updates when traveling in other vehicles)",
        isChecked = isAutoMotionEnabledState.value,
        isDarkMode = isDarkMode,
        onCheckedChange = { checked ->
            isAutoMotionEnabledState.value = checked
            // Save state preference
            ServiceStateUtil.setAutoMotionEnabled(context, checked)
            ActivityTransitionReceiver.setAutoMotionDetectionEnabled(context, checked)

            if (checked) {
                ActivityRecognitionHelper.registerActivityTransitions(context)
                Toast.makeText(context, "Auto Motion Sensing Enabled", Toast.LENGTH_SHORT).show()
            } else {
                ActivityRecognitionHelper.unregisterActivityTransitions(context)
                // Turning off also calls MileageTrackerService.stopService after unregistering, so
                // the service is not left to run after sensing is switched off.
                MileageTrackerService.stopService(context)
                Toast.makeText(context, "OFF: Prevents odometer updates in other vehicles", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
