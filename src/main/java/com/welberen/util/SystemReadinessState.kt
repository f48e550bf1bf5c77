/*
 * Holds a snapshot of permission and system-setting flags, all false by default, and derives
 * readiness summaries from them. The SMS, notification-listener and battery-optimization flags
 * feed no derived property here.
 */
package com.welberen.util

data class SystemReadinessState(
    val hasFineLocation: Boolean = false,
    val hasCoarseLocation: Boolean = false,
    val isGpsEnabled: Boolean = false,
    val hasBackgroundLocation: Boolean = false,
    val hasNotificationPermission: Boolean = false,
    val hasSmsPermission: Boolean = false,
    val hasOverlayPermission: Boolean = false,
    val hasNotificationListenerAccess: Boolean = false,
    val hasAccessibilityAccess: Boolean = false,
    val hasPhysicalActivityPermission: Boolean = false,
    val hasMediaPermission: Boolean = false,
    val hasExactAlarmPermission: Boolean = false,
    val isIgnoringBatteryOptimizations: Boolean = false
) {
    /**
     * Either fine or coarse permission is enough on its own.
     */
    val isLocationPermissionGranted: Boolean
        get() = hasFineLocation || hasCoarseLocation

    /**
     * A granted permission with GPS off still counts as not ready.
     */
    val isLocationReady: Boolean
        get() = isLocationPermissionGranted && isGpsEnabled

    /**
     * List of missing essential permissions and states:
     * 1. Location Permission & GPS Enabled
     * 2. Background Location Permission
     * 3. Notification Permission
     * 4. Overlay Permission
     * 5. Accessibility Access
     * 6. Physical Activity Permission
     * 7. Media/Storage Permission
     * 8. Exact Alarm Permission
     */
    val missingEssentialCount: Int
        get() {
            // A default instance yields 8, and a fully granted one yields 0.
            var count = 0
            // Location permission and GPS count as one item: coarse granted with GPS off adds
            // exactly one.
            if (!isLocationReady) count++
            if (!hasBackgroundLocation) count++
            if (!hasNotificationPermission) count++
            if (!hasOverlayPermission) count++
            if (!hasAccessibilityAccess) count++
            if (!hasPhysicalActivityPermission) count++
            if (!hasMediaPermission) count++
            if (!hasExactAlarmPermission) count++
            return count
        }
}
