/*
 * Exercises the hire planner reached from the planner tab: the fare estimator and the trip it
 * saves, hires added for a day with their alarms, the day strip's marker, and rescheduling.
 * Reminder alarms are read from Robolectric's shadow AlarmManager, which records what the app
 * schedules. Sending one of them by hand posts to the shadow NotificationManager. Dates are built
 * from one shared tomorrow calendar, which is cloned before any change.
 */
package com.welberen.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welberen.MainTab
import com.welberen.TestApp
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class HirePlannerScreenTest : TestApp() {
    private val context: Context get() = rule.activity.applicationContext
    // Idles first: the view model sets alarms on the main thread once the hire is stored.
    private val alarms get() = rule.waitForIdle().let { shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms }
    /**
     * Computed once when the test instance is built as now plus one calendar day, so a 09:00 hire
     * on it lies in the future.
     */
    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    /**
     * Locale.US keeps the digits ASCII whatever the default locale; yyyyMMdd gives eight digits,
     * year first, naming tomorrow's item in the day strip.
     */
    private val tomorrowTag = "DayItem_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(tomorrow.time)

    // As a user does: the planner tab's drop-up sheet, then its "Hire Fare Planner" option.
    private fun show() {
        open(MainTab.PLANNER)
        rule.onNodeWithTag("HirePlannerOption").performClick()
        shows("Scheduled hires and long-drop fares")
    }

    /**
     * Works on a clone so the shared tomorrow is never changed; at(tomorrow, 9, 0) is tomorrow at
     * 09:00:00.000 in epoch milliseconds.
     */
    private fun at(day: Calendar, h: Int, m: Int, s: Int = 0) = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, s); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun estimateOneWayAndRoundTripShowsTheCalculatorFiguresAndSavesATrip() {
        runBlocking {
            db.vehicleDao().insertVehicle(Vehicle(nickname = "Tuk", vehicleNumber = "WP-1234", vehicleType = VehicleType.THREE_WHEELER,
                energyType = EnergyType.PETROL, totalCapacity = 8.0, efficiency = 30.0, isActive = true))
        }
        show()
        shows("WP-1234")
        rule.onNodeWithTag("EstimatorDistance").performScrollTo().performTextInput("12")
        // One way: 110 + 11 * 90 slab, 2 * 148 fuel, 120 wear, plus 30 % of the missed fuel.
        shows("LKR 1,412.40")
        rule.onNodeWithText("(Round Trip)").performScrollTo().performClick()
        rule.onNodeWithTag("WaitingPick_30").performScrollTo().performClick()
        // Round trip: 110 + 23 * 90 for 24 km, plus half an hour at 300.
        shows("LKR 2,330.00")
        rule.onNodeWithTag("SaveEstimateButton").performScrollTo().performClick()
        // The trip row may land after the click, so the test idles the main looper until one
        // appears.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); runBlocking { db.tripDao().getAllTrips().first() }.isNotEmpty() }
        val trip = runBlocking { db.tripDao().getAllTrips().first() }.single()
        assertEquals(2330.0, trip.amount, 1e-9)
        // The distance stored is the 12 km entered, not the 24 km charged for the round trip.
        assertEquals(12.0, trip.distanceKm, 1e-9)
        assertEquals(150.0, trip.waitingFare, 1e-9)
        assertEquals("WP-1234", trip.vehicleNumber)
    }

    @Test
    fun hireAddedForTomorrowShowsThereSetsThreeAlarmsThatNotifyAndDeleteCancelsThem() {
        show()
        // Picking tomorrow's day item makes the new hire fall on that day.
        rule.onNodeWithTag(tomorrowTag).performClick()
        rule.onNodeWithTag("AddHireButton").performClick()
        rule.onNodeWithTag("HireTitleField").performTextInput("Airport drop")
        rule.onNodeWithTag("HireClientField").performTextInput("Nimal")
        rule.onNodeWithTag("HireTimeField").performTextReplacement("09:00")
        rule.onNodeWithTag("SaveHireButton").performClick()
        shows("Airport drop")
        rule.onNodeWithText("09:00 AM").assertExists()
        // Three alarms are expected: 30, 15 and 5 minutes before the hire.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); alarms.size == 3 }
        val nine = at(tomorrow, 9, 0)
        // Sorted ascending, the 30-minute reminder comes first: 09:00 − 30 min, then − 15 min,
        // then − 5 min.
        assertEquals(listOf(30, 15, 5).map { nine - it * 60_000L }, alarms.map { it.triggerAtTime }.sorted())

        // Sending the 5-minute alarm's PendingIntent delivers it now instead of at its trigger
        // time.
        alarms.first { it.triggerAtTime == nine - 5 * 60_000L }.operation!!.send()
        rule.waitForIdle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("🛺 Hire Reminder (5 mins left!)", shadowOf(posted).contentTitle)
        assertEquals("Airport drop with Nimal at 09:00 AM", shadowOf(posted).contentText)

        // The icon's content description opens a confirmation whose button is also labelled
        // Delete.
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        shows("No hires on this day")
        // Deleting the hire cancels all of its alarms.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); alarms.isEmpty() }
    }

    @Test
    fun dayStripMarksAHireInTheLastMinuteOfItsDay() {
        // 23:59:30 tomorrow lies inside tomorrow's last minute.
        runBlocking { db.scheduledHireDao().insertScheduledHire(ScheduledHire(title = "Late", timestampInMillis = at(tomorrow, 23, 59, 30))) }
        show()
        await(hasTestTag("HireDot") and hasAnyAncestor(hasTestTag(tomorrowTag)))
        // Exactly one dot in the unmerged tree, where dot nodes are counted on their own, means
        // the late hire is not also marked on the following day.
        assertEquals(1, rule.onAllNodes(hasTestTag("HireDot"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun reschedulingAHireReplacesItsAlarmsAndSkipsPassedOnes() {
        // Goes through the view model directly, without the screen.
        val vm = rule.activity.viewModel
        val hire = ScheduledHire(title = "School run", timestampInMillis = System.currentTimeMillis() + 2 * 3_600_000L)
        vm.saveScheduledHire(hire, context)
        // Two hours ahead, all three reminders are still in the future.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); alarms.size == 3 }
        val saved = runBlocking { db.scheduledHireDao().getAllScheduledHires().first() }.single()
        // Twenty minutes ahead, the 30-minute reminder has passed: only two remain.
        val soon = System.currentTimeMillis() + 20 * 60_000L
        // The copy keeps the stored id, so this is the same hire being rescheduled rather than a
        // new one.
        vm.saveScheduledHire(saved.copy(timestampInMillis = soon), context)
        // Requiring every alarm to fall before soon rules out leftovers from the two-hour time,
        // which all fall after it.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); alarms.size == 2 && alarms.all { it.triggerAtTime < soon } }
        assertEquals(listOf(soon - 15 * 60_000L, soon - 5 * 60_000L), alarms.map { it.triggerAtTime }.sorted())
    }
}
