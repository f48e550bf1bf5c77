/*
 * Counts reminders: every scheduled hire and vehicle document counts once, plus each vehicle
 * maintenance item within its warning distance.
 */
package com.welberen.ui

import com.welberen.data.local.entity.ScheduledHireWithCustomer
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

/** Scheduled hires + vehicle documents + vehicle maintenance that is near due. */
internal fun reminderCount(
    scheduledHires: List<ScheduledHireWithCustomer>,
    vehicleDocuments: List<VehicleDocument>,
    vehicle: Vehicle?
): Int {
    var count = scheduledHires.size + vehicleDocuments.size
    val v = vehicle ?: return count
    // A target of 0 or less is ignored, and oil change warns from 200 km before, e.g. target 10000
    // with mileage 9800 counts.
    if (v.nextOilChangeKm > 0 && v.currentMileageKm >= (v.nextOilChangeKm - 200)) count++
    if (v.nextFullServiceKm > 0 && v.currentMileageKm >= (v.nextFullServiceKm - 200)) count++
    if (v.nextTyreChangeKm > 0 && v.currentMileageKm >= (v.nextTyreChangeKm - 500)) count++
    return count
}
