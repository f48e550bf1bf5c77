/*
 * Drives the app's background services under Robolectric, which only records started services, so
 * each test reads the intents back from the application shadow and runs the service itself with a
 * service controller. One test follows the floating widget from its settings switch to starting
 * and sleeping a ride. Two feed driver-app screens to the accessibility service and check that a
 * detected fare is saved once as income, with and without overlay permission. The last feeds
 * activity transitions and GPS fixes to the mileage tracker and checks the vehicle's odometer and
 * fuel.
 */
package com.welberen.service

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.welberen.appViewModel
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import com.welberen.data.repository.RideTrackingRepository as Ride
import com.welberen.stubs.ShadowActivityRecognition
import com.welberen.ui.SettingsScreen
import com.welberen.util.ServiceStateUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, not a stored value: tearDown closes and resets the singleton, so each access must
     * fetch the instance that is currently open.
     */
    private val db get() = AppDatabase.getDatabase(app)
    /**
     * Owned by the test and cleared in tearDown, so view models built by showSettings never
     * outlive a test.
     */
    private val store = ViewModelStore()
    /**
     * Timestamp in ms for the next simulated fix; fix adds 10 s before each use, so every fix is
     * strictly newer than the last.
     */
    private var fixTime = 1_000_000L

    @Before
    fun setUp() {
        // The ride repository is process-wide, so a ride left by an earlier test would change what
        // the widget shows.
        Ride.resetRide()
        // Overlay permission is granted by default; the test of the no-overlay path revokes it
        // itself.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        store.clear()
        AppDatabase.closeAndResetInstance()
    }

    private fun showSettings() {
        val vm = appViewModel(store, db, app)
        // Composes only the settings screen inside the rule's plain activity, with its drawer and
        // theme callbacks as no-ops.
        rule.setContent { SettingsScreen(vm, onOpenDrawer = {}, isDarkMode = true, onDarkModeChange = {}) }
    }

    private fun tapSetting(text: String) {
        // The list is scrolled to the row first so that an off-screen row is composed and can be
        // clicked.
        rule.onNodeWithTag("SettingsList").performScrollToNode(hasText(text))
        // The unmerged tree is searched because the text may be merged into its row's node.
        rule.onNodeWithText(text, useUnmergedTree = true).performClick()
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** The services started since the last call, as the app asked for them. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Takes the first value the flow emits, a snapshot of the income table at that moment.
     */
    private fun incomes() = runBlocking { db.incomeDao().getAllIncomes().first() }

    @Test
    fun widgetFromSettingsExpandsAndStartsAndSleepsTheRide() {
        showSettings()
        tapSetting("Floating Widget Overlay Bar")
        // single() also asserts that the switch started exactly one service.
        val widget = started().single()
        assertEquals(FloatingWidgetService::class.java.name, widget.component?.className)
        // The widget only exists once the service is created and started with the intent the app
        // sent.
        Robolectric.buildService(FloatingWidgetService::class.java, widget).create().startCommand(0, 1)

        rule.onNodeWithTag("WidgetCollapsed").performClick() // collapsed bar → expanded dashboard
        rule.waitForIdle()
        rule.onNodeWithText("Meter Idle").assertExists()
        click("▶ START RIDE")
        // The ride service is the last service started by the click, so last() rather than
        // single() is used.
        val ride = started().last()
        assertEquals(RideTrackingService::class.java.name, ride.component?.className)
        Robolectric.buildService(RideTrackingService::class.java, ride).create().startCommand(0, 1)
        rule.waitForIdle()
        rule.onNodeWithText("Virtual Meter Active").assertExists()
        click("⏸ SLEEP")
        // SLEEP must stop tracking in the shared repository.
        assertTrue(!Ride.isTrackingActive.value)
    }

    /**
     * Created on first use and shared by every screen() call in a test, so repeated screens reach
     * the same service instance.
     */
    private val reader by lazy { Robolectric.buildService(RideAccessibilityService::class.java).create().get() }

    /** A PickMe driver app screen showing [text], as the accessibility service reads it. */
    private fun screen(text: String) {
        // The fake window has one root node whose text is the whole screen.
        shadowOf(reader).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { this.text = text })
        // A window-state change from the driver app's package is the event that makes the service
        // read the root node.
        reader.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.pickme.driver" })
    }

    @Test
    fun fareOnADriverAppScreenIsConfirmedOnTheWidgetAndSavedOnce() {
        // "hours 25" is no amount: the fare is the one tagged LKR.
        screen("Online 3 hours 25 min  Trip complete  Total LKR 450.00")
        screen("Trip complete  Total LKR 450.00  Collect cash") // same fare within 120 s: not sent again
        // Two screens with the same fare must produce one confirm intent, which single() checks.
        val fare = started().single()
        assertEquals(FloatingWidgetService.ACTION_CONFIRM_DETECTED_FARE, fare.action)

        // The controller is kept so the same intent can be delivered a second time below.
        val widget = Robolectric.buildService(FloatingWidgetService::class.java, fare).create().startCommand(0, 1)
        // The expected net of 382.50 is 85% of the tagged fare of 450.
        rule.onNodeWithText("Net income LKR 382.50").assertExists()
        click("Save income")
        // The save finishes off the test thread, so the main looper is drained on every poll until
        // the row appears.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); incomes().size == 1 }
        assertEquals(listOf(382.5 to "PickMe Driver"), incomes().map { it.amount to it.source })

        // The same fare confirmed again within 120 s is not saved twice.
        widget.withIntent(fare).startCommand(0, 2)
        click("Save income")
        // Gives a second save time to land before checking that there is still only one row.
        Thread.sleep(500)
        assertEquals(1, incomes().size)
    }

    @Test
    fun withoutOverlayPermissionTheWidgetSavesADetectedFareAtOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        screen("Trip complete  Total LKR 450.00")
        // Starting the service with the fare intent is enough here; no click is needed for the
        // income to be saved.
        Robolectric.buildService(FloatingWidgetService::class.java, started().single()).create().startCommand(0, 1)
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); incomes().size == 1 }
        assertEquals(listOf(382.5 to "PickMe Driver"), incomes().map { it.amount to it.source })
    }

    /** A GPS fix [metersNorth] of a fixed point, 10 s after the previous one. */
    private fun fix(metersNorth: Double) {
        fixTime += 10_000L
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing by 111 320 converts metres to degrees of latitude, so successive fixes lie
            // the given distance apart.
            latitude = 6.9 + metersNorth / 111_320.0
            longitude = 79.85
            accuracy = 5f
            time = fixTime
            // Matches the wall-clock time, so the elapsed time between fixes is also 10 s.
            elapsedRealtimeNanos = fixTime * 1_000_000L
        })
        // Location callbacks run on the main looper, so draining it delivers the fix before fix
        // returns.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The id always comes from an insert in the same test, so the row exists.
     */
    private fun vehicle(id: Long) = runBlocking { db.vehicleDao().getVehicleById(id)!! }

    @Test
    fun vehicleMotionWithAutoMotionOnRunsTheOdometerUntilTheLastMetre() {
        val id = runBlocking {
            // Fuel used is distance divided by efficiency, as the fuel assertion below checks:
            // 0.09 km at 30 uses 0.003 L.
            db.vehicleDao().insertVehicle(Vehicle(nickname = "Tuk", vehicleType = VehicleType.THREE_WHEELER, energyType = EnergyType.PETROL,
                totalCapacity = 8.0, efficiency = 30.0, isActive = true, currentFuelLiters = 8.0))
        }
        showSettings()
        tapSetting("Auto Motion Sensing (Odometer)")
        // Entering IN_VEHICLE is what starts the tracker once auto motion sensing is on.
        ShadowActivityRecognition.deliverTransitions(app, ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L))
        ShadowLooper.idleMainLooper()
        val start = started().single()
        assertEquals(MileageTrackerService.ACTION_START_MILEAGE_TRACKING, start.action)

        // The controller is kept so the service can be destroyed later, which writes the distance
        // still buffered.
        val tracker = Robolectric.buildService(MileageTrackerService::class.java, start).create().startCommand(0, 1)
        fix(0.0) // anchor
        fix(30.0)
        fix(60.0) // 60 m buffered: written
        // 0.05 km sits below the 0.06 km written so far, so this waits for that first write.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vehicle(id).currentMileageKm > 0.05 }
        fix(90.0) // 30 m left in the buffer when the service ends
        // Off duty nothing counts, and back on duty the drive made off duty isn't added either
        ServiceStateUtil.setOnDuty(app, false)
        // This fix, made off duty, must add nothing.
        fix(400.0)
        ServiceStateUtil.setOnDuty(app, true)
        // Back on duty, the 300 m jump from the off-duty fix is not added either.
        fix(700.0)
        // Discards intents started so far, so the check after EXIT sees only the stop intent.
        started()
        // Destroying writes the 30 m left in the buffer: 0.06 + 0.03 = 0.09 km.
        tracker.destroy()
        // The fuel is written after the mileage, so wait for both
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vehicle(id).let { it.currentMileageKm > 0.08 && it.currentFuelLiters < 7.9975 } }
        val v = vehicle(id)
        // The tolerance absorbs rounding in the distance computed from the fixes.
        assertEquals(0.09, v.currentMileageKm, 0.002)
        assertEquals(8.0 - v.currentMileageKm / 30.0, v.currentFuelLiters, 1e-9)

        // Vehicle EXIT stops the tracker; with auto motion off no transition starts it.
        ShadowActivityRecognition.deliverTransitions(app, ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0L))
        ShadowLooper.idleMainLooper()
        // Only the EXIT's intent is queued, so single() also proves no other service was started.
        assertEquals(MileageTrackerService.ACTION_STOP_MILEAGE_TRACKING, started().single().action)
        // A second tap switches auto motion sensing off.
        tapSetting("Auto Motion Sensing (Odometer)")
        // Discards whatever switching the setting off started.
        started()
        ShadowActivityRecognition.deliverTransitions(app, ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L))
        ShadowLooper.idleMainLooper()
        // With auto motion off, an ENTER must start nothing at all.
        assertNull(shadowOf(app).nextStartedService)
    }
}
