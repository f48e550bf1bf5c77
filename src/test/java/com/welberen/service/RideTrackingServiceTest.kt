/*
 * Checks how the ride tracking service turns GPS fixes and elapsed time into the shared ride
 * repository's distance, speed, ride time and waiting time. Each test starts the service through
 * its public starter, sends simulated fixes 10 s apart, advances the main looper clock, and reads
 * the results from the repository's state values. Pause, resume and reset go through the service's
 * static helpers, and the repository is cleared before and after every test.
 */
package com.welberen.service

import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.welberen.data.repository.RideTrackingRepository as Ride
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RideTrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the system location manager; its simulated fixes reach the location listeners
     * registered by the service.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private var fixTime = 1_000_000L

    // The repository outlives a test: each starts and leaves without a ride.
    @Before
    @After
    fun clearRide() = Ride.resetRide()

    /** Starts the service the way the app does, through RideTrackingService.startService. */
    private fun startRide(): ServiceController<RideTrackingService> {
        RideTrackingService.startService(app)
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records the intent, so the service is created and started here with
        // exactly that intent.
        return Robolectric.buildService(RideTrackingService::class.java, intent).create().startCommand(0, 1)
    }

    /** A GPS fix at [metersNorth] of a fixed point, 10 s after the previous one. */
    private fun fix(metersNorth: Double, accuracy: Float = 5f) {
        fixTime += 10_000L
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.9 + metersNorth / 111_320.0
            longitude = 79.85
            this.accuracy = accuracy
            time = fixTime
            elapsedRealtimeNanos = fixTime * 1_000_000L
        })
        ShadowLooper.idleMainLooper() // fixes reach the service on the main looper
    }

    /**
     * Advances the main looper clock, running the service's timed work as the seconds pass.
     */
    private fun idleSeconds(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun movingFixesAddDistanceAndStandingStillAddsWaitingTime() {
        startRide()
        // Starting the service marks tracking as active in the repository.
        assertTrue(Ride.isTrackingActive.value)
        // Starting also stamps a start time above zero.
        assertTrue(Ride.rideStartTimestampMillis.value > 0L)

        fix(0.0) // anchor only
        fix(100.0)
        fix(300.0, accuracy = 50f) // too inaccurate: ignored
        // Distance is 100 m (0 to 100) plus 100 m (100 to 200) = 0.2 km, since the inaccurate fix
        // is skipped.
        fix(200.0) // 100 m in the 20 s since the last accepted fix: 18 km/h
        assertEquals(0.2, Ride.currentDistanceKm.value, 0.002)
        assertEquals(18.0, Ride.currentSpeedKmH.value, 0.5)

        idleSeconds(5) // moving: time runs, no waiting
        assertEquals(5L, Ride.rideDurationSeconds.value)
        assertEquals(0L, Ride.waitingDurationSeconds.value)

        // Waiting counts only after 10 s without a moving fix, so it is less than the 25 s idled.
        idleSeconds(25) // no moving fix for 10 s and more: stopped, waiting
        assertEquals(30L, Ride.rideDurationSeconds.value)
        assertEquals(21L, Ride.waitingDurationSeconds.value)
        // Once stopped, the shown speed drops to zero.
        assertEquals(0.0, Ride.currentSpeedKmH.value, 0.0)
    }

    @Test
    fun pauseKeepsTheRideAndStopsCountingResumeContinuesResetClears() {
        val first = startRide()
        fix(0.0)
        fix(100.0)
        idleSeconds(4)

        // Pausing leaves the ride's totals in place, unlike resetRide below.
        RideTrackingService.pauseService(app)
        // The paused service is destroyed, so nothing listens to the fixes that follow.
        first.destroy()
        assertFalse(Ride.isTrackingActive.value)
        fix(500.0)
        idleSeconds(60)
        // The fix at 500 m and the 60 s idled while paused change neither distance nor time.
        assertEquals(0.1, Ride.currentDistanceKm.value, 0.002)
        assertEquals(4L, Ride.rideDurationSeconds.value)

        // Resuming measures from a new anchor: the way driven while paused is not charged.
        startRide()
        // The first fix after resuming is only a new anchor, so the 500 m jump is not charged.
        fix(600.0)
        fix(700.0)
        idleSeconds(3)
        // 0.1 km before the pause plus 0.1 km from 600 to 700 m.
        assertEquals(0.2, Ride.currentDistanceKm.value, 0.002)
        // 4 s before the pause plus 3 s after resuming.
        assertEquals(7L, Ride.rideDurationSeconds.value)

        RideTrackingService.resetRide(app)
        assertEquals(0.0, Ride.currentDistanceKm.value, 0.0)
        assertEquals(0L, Ride.rideDurationSeconds.value)
        assertEquals(0L, Ride.rideStartTimestampMillis.value)
        assertFalse(Ride.isTrackingActive.value)
        // Reset must also stop the service, as the recorded stopped-service intent shows.
        assertEquals(RideTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
