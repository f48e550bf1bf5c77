/*
 * Runs the real ride-tracking service under Robolectric, feeds it simulated GPS fixes through the
 * shadow LocationManager, then checks the meter, the ride summary and the logged fare through the
 * Compose rule. The ride's progress lives in RideTrackingRepository, imported as Ride, and its
 * state outlives a test. It is therefore reset before and after each test, together with the
 * default time zone, the view model store and the database singleton. The local hour is set by
 * switching the default time zone, which decides whether the night rate applies.
 */
package com.welberen.ui

import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.welberen.appViewModel
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import com.welberen.data.repository.RideTrackingRepository as Ride
import com.welberen.service.RideTrackingService
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RideScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(context)
    private val store = ViewModelStore()
    private val gps = shadowOf(context.getSystemService(LocationManager::class.java))
    private val zone = TimeZone.getDefault()
    /**
     * Fix times start here and grow by 5 s per fix, so each fix is later than the one before.
     */
    private var fixTime = 1_000_000L

    init {
        // Registers the bare ComponentActivity with the shadow package manager so the compose rule
        // can launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    @Before
    fun clearRide() = Ride.resetRide()

    @After
    fun tearDown() {
        Ride.resetRide()
        Ride.setLastCompletedTrip(null)
        TimeZone.setDefault(zone)
        store.clear()
        AppDatabase.closeAndResetInstance()
    }

    private fun viewModel() = appViewModel(store, db, context)

    /** A tuk-tuk at its default rates: base 110 for the first km, 90 per km, 300 per hour waiting, x1.15 at night. */
    private fun tukTuk() = runBlocking {
        db.vehicleDao().insertVehicle(Vehicle(nickname = "Blue Tuk", vehicleNumber = "ABC-1234", vehicleType = VehicleType.THREE_WHEELER,
            energyType = EnergyType.PETROL, totalCapacity = 8.0, efficiency = 25.0, isActive = true))
    }

    /** Starts the ride as the app does and drives 2 km north at 72 km/h (a fix every 5 s), then stands [standSeconds]. */
    private fun rideTwoKm(standSeconds: Long) {
        RideTrackingService.startService(context)
        // Robolectric only records the start request; building the service from that intent and
        // calling startCommand runs its start logic, with flags 0 and start id 1.
        Robolectric.buildService(RideTrackingService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        // There are 21 fixes and 20 steps of 100 m, so 2 km. 100 / 111,320 is 100 m in degrees of
        // latitude, and 100 m every 5 s is 20 m/s, or 72 km/h.
        for (i in 0..20) {
            fixTime += 5_000L
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 6.9 + i * 100.0 / 111_320.0; longitude = 79.85; accuracy = 5f
                // elapsedRealtimeNanos matches time in nanoseconds, so both clocks agree on the 5
                // s between fixes.
                time = fixTime; elapsedRealtimeNanos = fixTime * 1_000_000L
            })
            // Advances the looper clock by the same 5 s as the fix times.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        }
        ShadowLooper.idleMainLooper(standSeconds, TimeUnit.SECONDS)
    }

    /** Makes the local hour now [hour] by choosing the default time zone. */
    private fun localHour(hour: Int) {
        // The offset lands in −12 to +11. With a UTC hour of 20, asking for hour 12 gives
        // floorMod(4, 24) − 12 = −8, and 20 − 8 = 12; asking for hour 23 gives +3.
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
    }

    private fun awaitTag(tag: String, text: String) = rule.waitUntil(15_000) {
        // The unmerged tree reaches the tagged text node itself, and runCatching turns a failed
        // assertion into false so the wait keeps polling.
        runCatching { rule.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text) }.isSuccess
    }

    @Test
    fun meterShowsDistanceAndFareWithWaitingNightRateAndExtraCharges() {
        tukTuk()
        localHour(12)
        val vm = viewModel()
        var ended = false
        // Stopped 5 s before the first moving fix and 121 s after the last one: 2 whole minutes of waiting.
        rideTwoKm(standSeconds = 130)
        val km = Ride.currentDistanceKm.value
        assertEquals(2.0, km, 0.05)
        rule.setContent { ActiveRideScreen(vm, onEndRide = { ended = true }, isDarkMode = true, onDarkModeChange = {}) }
        awaitTag("RideDistance", String.format(Locale.US, "%.2f km", km))
        // 110 for the first km, 90 a km after it, 2 whole minutes stopped at 300 an hour
        val day = 110.0 + (km - 1.0) * 90.0 + 10.0
        awaitTag("RideFare", fareText(day))

        localHour(23)
        // Idling a second lets the meter recompute after the hour turns to 23.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The night factor covers the whole fare, waiting included.
        awaitTag("RideFare", fareText(day * 1.15))

        rule.onNodeWithTag("RideAddCharge").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Amount").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Amount").performTextInput("200")
        rule.onNodeWithText("Add Charge").performScrollTo().performClick()
        // The 200 charge is added after the night factor, not multiplied by it.
        awaitTag("RideFare", fareText(day * 1.15 + 200.0))

        rule.onNodeWithTag("RideEnd").performScrollTo().performClick()
        assertTrue(ended)
        // Ending the ride calls onEndRide and stops tracking.
        assertFalse(Ride.isTrackingActive.value)
    }

    @Test
    fun endingTheRideOpensTheSummaryAndLoggingStoresIncomeAndTripAndResetsTheRide() = runBlocking {
        tukTuk()
        localHour(12)
        val vm = viewModel()
        rideTwoKm(standSeconds = 130)
        val km = Ride.currentDistanceKm.value
        // The whole app screen is shown, so ending the ride leads on to the summary.
        rule.setContent { com.welberen.MainScreen(vm, darkMode = true) }
        rule.onNodeWithTag("RideEnd").performScrollTo().performClick()
        // Waiting is charged on the time stopped (2 min), not on the whole ride (3 min 55 s).
        val fare = 110.0 + (km - 1.0) * 90.0 + 10.0
        awaitTag("RideSummaryTotal", fareText(fare))
        rule.onNodeWithTag("RideLogFare").performScrollTo().performClick()

        // The saved trip, with its id, stays the last completed one.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); (Ride.lastCompletedTrip.value?.id ?: 0L) != 0L }
        // The fare paid is the total shown, to the cent, unless the driver enters another amount.
        val paid = String.format(Locale.US, "%.2f", fare).toDouble()
        val income = db.incomeDao().getAllIncomes().first().single()
        assertEquals("Virtual Meter Fare" to paid, income.source to income.amount)
        val trip = db.tripDao().getAllTrips().first().single()
        // At noon the night surcharge is 0; the base is 110 and waiting is 10, which is 2 minutes
        // at 300 an hour.
        assertEquals(listOf(paid, km, 110.0, 10.0, 0.0), listOf(trip.amount, trip.distanceKm, trip.baseFare, trip.waitingFare, trip.nightSurcharge))
        // Integer division yields 2 whole minutes of waiting.
        assertEquals("ABC-1234" to 2L, trip.vehicleNumber to trip.waitingDurationSeconds / 60)
        assertEquals(trip, Ride.lastCompletedTrip.value)
        // Logging leaves the ride reset, with no distance and no start time.
        assertEquals(0.0 to 0L, Ride.currentDistanceKm.value to Ride.rideStartTimestampMillis.value)
        // The service was asked to stop.
        assertEquals(RideTrackingService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}
