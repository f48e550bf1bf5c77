/*
 * Renders the switch for the floating widget overlay. On each toggle it persists the choice and
 * starts or stops FloatingWidgetService. Turning it on needs the overlay permission: when
 * Settings.canDrawOverlays is true the service starts at once, otherwise the system permission
 * screen for this package opens instead.
 */
package com.welberen.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welberen.service.FloatingWidgetService
import com.welberen.util.ServiceStateUtil

@Composable
fun LazyItemScope.FloatingWidgetSettingsItem(
    isDarkMode: Boolean,
    context: Context,
    isFloatingWidgetEnabled: MutableState<Boolean>
) {
    SettingsSwitchItem(
        icon = Icons.Default.Explore,
        title = "Floating Widget Overlay Bar",
        subtitle = if (isFloatingWidgetEnabled.value) "✓ Active (Speedometer, Meter & Quick Actions over Apps)" else "Tap to enable floating speedometer widget over other apps",
        isChecked = isFloatingWidgetEnabled.value,
        isDarkMode = isDarkMode,
        onCheckedChange = { checked ->
            if (checked) {
                ServiceStateUtil.setFloatingWidgetEnabled(context, true)
                // The preference is already saved as enabled before this check, but
                // isFloatingWidgetEnabled is left unchanged in the no-permission branch, so the
                // switch keeps its old position and no toast is shown.
                if (Settings.canDrawOverlays(context)) {
                    FloatingWidgetService.startService(context)
                    isFloatingWidgetEnabled.value = true
                    Toast.makeText(context, "Floating Widget Overlay Started!", Toast.LENGTH_SHORT).show()
                } else {
                    // No overlay permission yet: send the user to the system permission screen
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                    )
                    context.startActivity(intent)
                }
            } else {
                // Turning off needs no permission check: the saved preference, the service and the
                // UI state are all cleared, in that order.
                ServiceStateUtil.setFloatingWidgetEnabled(context, false)
                FloatingWidgetService.stopService(context)
                isFloatingWidgetEnabled.value = false
                Toast.makeText(context, "Floating Widget Overlay Stopped", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
