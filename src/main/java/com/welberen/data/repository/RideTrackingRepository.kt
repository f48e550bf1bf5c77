/*
 * Keeps the live state of one ride in a process-wide singleton of StateFlows: distances, ride and
 * waiting durations, speed, the tracking flag, extra charges and the last completed trip. Callers
 * change state only through the mutator methods, while observers collect the read-only views. Each
 * meter update recomputes its kilometre flow, and each change to the charge list recomputes the
 * toll and parking totals. resetRide clears the ride but not the empty-return distance or the last
 * completed trip. The formatting helpers read the current values at the moment they are called.
 */
package com.welberen.data.repository

import com.welberen.data.local.entity.Trip
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RideTrackingRepository {
    /**
     * Running meter total; addDistanceMeters and resetRide keep currentDistanceKm equal to it
     * divided by 1000.
     */
    private val _currentDistanceMeters = MutableStateFlow(0.0)
    val currentDistanceMeters: StateFlow<Double> = _currentDistanceMeters.asStateFlow()

    private val _currentDistanceKm = MutableStateFlow(0.0)
    val currentDistanceKm: StateFlow<Double> = _currentDistanceKm.asStateFlow()

    private val _emptyReturnDistanceMeters = MutableStateFlow(0.0)
    val emptyReturnDistanceMeters: StateFlow<Double> = _emptyReturnDistanceMeters.asStateFlow()

    private val _emptyReturnDistanceKm = MutableStateFlow(0.0)
    val emptyReturnDistanceKm: StateFlow<Double> = _emptyReturnDistanceKm.asStateFlow()

    private val _rideDurationSeconds = MutableStateFlow(0L)
    val rideDurationSeconds: StateFlow<Long> = _rideDurationSeconds.asStateFlow()

    private val _waitingDurationSeconds = MutableStateFlow(0L)
    val waitingDurationSeconds: StateFlow<Long> = _waitingDurationSeconds.asStateFlow()

    private val _rideStartTimestampMillis = MutableStateFlow(0L)
    val rideStartTimestampMillis: StateFlow<Long> = _rideStartTimestampMillis.asStateFlow()

    private val _currentSpeedKmH = MutableStateFlow(0.0)
    val currentSpeedKmH: StateFlow<Double> = _currentSpeedKmH.asStateFlow()

    private val _isTrackingActive = MutableStateFlow(false)
    val isTrackingActive: StateFlow<Boolean> = _isTrackingActive.asStateFlow()

    // Extra fees
    private val _tollFees = MutableStateFlow(0.0)
    val tollFees: StateFlow<Double> = _tollFees.asStateFlow()

    private val _parkingFees = MutableStateFlow(0.0)
    val parkingFees: StateFlow<Double> = _parkingFees.asStateFlow()

    private val _extraChargeItems = MutableStateFlow<List<ExtraChargeItem>>(emptyList())
    val extraChargeItems: StateFlow<List<ExtraChargeItem>> = _extraChargeItems.asStateFlow()

    // Holds the last completed trip
    private val _lastCompletedTrip = MutableStateFlow<Trip?>(null)
    val lastCompletedTrip: StateFlow<Trip?> = _lastCompletedTrip.asStateFlow()

    fun setLastCompletedTrip(trip: Trip?) {
        _lastCompletedTrip.value = trip
    }

    /**
     * Non-positive amounts are dropped. The id is the current millis plus a random 0..1000, and a
     * blank title becomes the default for its type, with any non-TOLL type getting "Parking Fee".
     * The list is replaced by a new one so the StateFlow sees an unequal value and emits.
     */
    fun addExtraChargeItem(title: String, amount: Double, type: ExtraChargeType) {
        if (amount <= 0.0) return
        val item = ExtraChargeItem(
            id = System.currentTimeMillis() + (0..1000).random(),
            title = title.ifBlank { if (type == ExtraChargeType.TOLL) "Highway Toll" else "Parking Fee" },
            amount = amount,
            type = type
        )
        _extraChargeItems.value = _extraChargeItems.value + item
        recalculateFees()
    }

    fun removeExtraChargeItem(id: Long) {
        _extraChargeItems.value = _extraChargeItems.value.filter { it.id != id }
        recalculateFees()
    }

    fun clearExtraCharges() {
        _extraChargeItems.value = emptyList()
        recalculateFees()
    }

    /**
     * Totals come from the whole list, so items TOLL 5.0, TOLL 2.5 and PARKING 3.0 give tollFees
     * 7.5 and parkingFees 3.0.
     */
    private fun recalculateFees() {
        val items = _extraChargeItems.value
        _tollFees.value = items.filter { it.type == ExtraChargeType.TOLL }.sumOf { it.amount }
        _parkingFees.value = items.filter { it.type == ExtraChargeType.PARKING }.sumOf { it.amount }
    }

    /**
     * Sets the total directly without touching the item list, clamping negatives to 0; the next
     * add, remove or clear recomputes the total from the items and replaces this value.
     */
    fun setTollFees(fees: Double) {
        _tollFees.value = fees.coerceAtLeast(0.0)
    }

    /**
     * Going through addExtraChargeItem records the fee as an item, so it shows in extraChargeItems
     * and in the recomputed total.
     */
    fun addTollFee(amount: Double) {
        if (amount > 0) {
            addExtraChargeItem("Highway Toll", amount, ExtraChargeType.TOLL)
        }
    }

    fun setParkingFees(fees: Double) {
        _parkingFees.value = fees.coerceAtLeast(0.0)
    }

    fun addParkingFee(amount: Double) {
        if (amount > 0) {
            addExtraChargeItem("Parking Fee", amount, ExtraChargeType.PARKING)
        }
    }

    // Only the first start timestamp of a ride is kept
    fun setRideStartTimestamp(timestamp: Long) {
        // Zero means unset, so later calls in the same ride are ignored; after resetRide sets it
        // back to 0, the next call is stored again.
        if (_rideStartTimestampMillis.value == 0L) {
            _rideStartTimestampMillis.value = timestamp
        }
    }

    fun updateCurrentSpeedKmH(speedKmH: Double) {
        _currentSpeedKmH.value = speedKmH.coerceAtLeast(0.0)
    }

    /**
     * Adds to the total, one second per call by default, unlike updateDurationSeconds, which
     * replaces its value.
     */
    fun addWaitingSeconds(secs: Long = 1L) {
        _waitingDurationSeconds.value += secs
    }

    /**
     * The kilometre value is derived from the total meters, not summed separately, so 800 m plus
     * 450 m gives 1250 m and 1.25 km.
     */
    fun addDistanceMeters(meters: Double) {
        if (meters <= 0.0) return
        _currentDistanceMeters.value += meters
        _currentDistanceKm.value = _currentDistanceMeters.value / 1000.0
    }

    fun addEmptyReturnMeters(meters: Double) {
        if (meters <= 0.0) return
        _emptyReturnDistanceMeters.value += meters
        _emptyReturnDistanceKm.value = _emptyReturnDistanceMeters.value / 1000.0
    }

    fun updateDurationSeconds(seconds: Long) {
        _rideDurationSeconds.value = seconds
    }

    fun setTrackingActive(active: Boolean) {
        _isTrackingActive.value = active
    }

    /**
     * Fee totals are zeroed directly here rather than through recalculateFees; empty-return
     * distances and lastCompletedTrip are left unchanged.
     */
    fun resetRide() {
        _currentDistanceMeters.value = 0.0
        _currentDistanceKm.value = 0.0
        _rideDurationSeconds.value = 0L
        _waitingDurationSeconds.value = 0L
        _currentSpeedKmH.value = 0.0
        _rideStartTimestampMillis.value = 0L
        _isTrackingActive.value = false
        _extraChargeItems.value = emptyList()
        _tollFees.value = 0.0
        _parkingFees.value = 0.0
    }

    fun resetEmptyReturn() {
        _emptyReturnDistanceMeters.value = 0.0
        _emptyReturnDistanceKm.value = 0.0
    }

    /**
     * Locale.US fixes the decimal point, so 1.25 km is shown as "1.25 km" whatever the device
     * locale.
     */
    fun getFormattedDistanceKm(): String {
        return String.format(Locale.US, "%.2f km", _currentDistanceKm.value)
    }

    fun getFormattedDurationTime(): String {
        return formattedTripTime
    }

    /**
     * For example, 3725 s gives hours 1, minutes 2, secs 5 and "01:02:05", while 125 s has no
     * hours and gives "02:05".
     */
    val formattedTripTime: String
        get() {
            val seconds = _rideDurationSeconds.value
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val secs = seconds % 60
            return if (hours > 0) {
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.US, "%02d:%02d", minutes, secs)
            }
        }

    /**
     * Uses the same hours, minutes and seconds split as formattedTripTime, applied to the waiting
     * total.
     */
    val formattedWaitingTime: String
        get() {
            val seconds = _waitingDurationSeconds.value
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val secs = seconds % 60
            return if (hours > 0) {
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.US, "%02d:%02d", minutes, secs)
            }
        }

    /**
     * Ride time minus waiting time, clamped at 0 when waiting exceeds the ride duration.
     */
    fun getActiveDrivingTimeSeconds(): Long {
        return (_rideDurationSeconds.value - _waitingDurationSeconds.value).coerceAtLeast(0L)
    }

    /**
     * For example, 12 km over 1800 s of driving is 0.5 h, giving 24.0 km/h; zero driving time
     * returns 0 before the division.
     */
    fun calculateAverageSpeedKmH(): Double {
        val drivingSecs = getActiveDrivingTimeSeconds()
        if (drivingSecs <= 0L) return 0.0
        val hours = drivingSecs / 3600.0
        val km = _currentDistanceKm.value
        return (km / hours).coerceAtLeast(0.0)
    }

    /**
     * One decimal place, for example "24.0 km/h".
     */
    fun getFormattedAverageSpeedKmH(): String {
        val speed = calculateAverageSpeedKmH()
        return String.format(Locale.US, "%.1f km/h", speed)
    }
}
