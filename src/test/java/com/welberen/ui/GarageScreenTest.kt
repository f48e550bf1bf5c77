/*
 * Drives the garage tab through the Compose test rule, then checks what the screen stored in the
 * Room database and what it queued in WorkManager. Before each test, WorkManager is swapped for a
 * test instance that runs on a synchronous executor. That lets the test read unique work back by
 * name and release its initial delay with the test driver, which runs the worker at once. The
 * small helpers wrap taps, dialog saves and text entry, and every database read takes the first
 * emission of a DAO flow as a snapshot.
 */
package com.welberen.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welberen.MainTab
import com.welberen.TestApp
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class GarageScreenTest : TestApp() {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L

    /**
     * This runs before anything is shown, so WorkManager.getInstance returns the test instance,
     * both here and in the app, and its test driver can release reminder delays.
     */
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    private fun show() = open(MainTab.GARAGE)
    /**
     * Waits for the tag to exist, then clicks the first match, because onFirst over all matches
     * does not fail when several nodes carry the same tag.
     */
    private fun tap(tag: String) = await(hasTestTag(tag)).also { rule.onAllNodes(hasTestTag(tag)).onFirst().performClick() }
    /**
     * The tagged button disappearing shows the dialog closed, meaning the input was accepted; a
     * refused save leaves the dialog open.
     */
    private fun save(tag: String) = tap(tag).also { await(hasTestTag(tag), present = false) }
    /**
     * Matching the label together with a set-text action picks the editable field rather than
     * other nodes showing that text, and replacement overwrites what the field already holds, as
     * editing a nickname needs.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun vehicles() = runBlocking { db.vehicleDao().getAllVehicles().first() }
    /**
     * single() throws while no work of that name exists, so the waits wrap this call in
     * runCatching until the screen has enqueued it.
     */
    private fun uniqueWork(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    private fun register(name: String) {
        rule.onNode(hasText("+ Add Vehicle")).performClick()
        await(hasTestTag("SaveVehicleButton"))
        type("Vehicle Nickname (e.g. My Beast TukTuk)", name)
        save("SaveVehicleButton")
        shows(name)
    }

    @Test
    fun vehiclesAreRegisteredEditedSwitchedAndDeleted() {
        show()
        register("Alpha")
        register("Bravo")
        // Sorting by id keeps the destructuring independent of the DAO's order, which puts the
        // active vehicle first once it changes.
        val (a, b) = vehicles().sortedBy { it.id }
        assertTrue(a.isActive && !b.isActive)
        tap("EditVehicle_${a.id}")
        type("Vehicle Nickname (e.g. My Beast TukTuk)", "Alpha Prime")
        save("SaveVehicleButton")
        shows("Alpha Prime")
        tap("SetActive_${b.id}")
        // Idling the main looper lets the activation reach the database; the wait ends once the
        // DAO lists b first.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vehicles().first().id == b.id }
        assertEquals(listOf(true, false), vehicles().map { it.isActive })
        tap("DeleteVehicle_${a.id}")
        tap("ConfirmDeleteVehicle")
        shows("Alpha Prime", present = false)
        assertEquals(listOf("Bravo"), vehicles().map { it.nickname })
    }

    @Test
    fun baseFareAboveTheTypeCapIsRefused() {
        show()
        rule.onNode(hasText("+ Add Vehicle")).performClick()
        await(hasTestTag("SaveVehicleButton"))
        type("Vehicle Nickname (e.g. My Beast TukTuk)", "Capped")
        type("Base Fare (Rs.)", "140")
        // This uses tap, not save, because the refused dialog stays open; 140 is above the 132 cap
        // in the message.
        tap("SaveVehicleButton")
        shows("Base fare cannot exceed LKR 132")
        assertTrue(vehicles().isEmpty())
    }

    @Test
    fun savedDocumentIsListedAndItsReminderFiresSevenDaysBeforeExpiry() {
        val v = vehicle("Alpha")
        val id = runBlocking {
            db.vehicleDocumentDao().insertDocument(VehicleDocument(vehicleId = v, title = "Insurance",
                documentNumber = "INS-1", expiryDate = System.currentTimeMillis() + 10 * day))
        }
        show()
        shows("10 days left")
        tap("Document_$id")
        save("SaveDocumentButton")
        // After the document is saved again, its reminder is queued as unique work named after the
        // document id.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); runCatching { uniqueWork("doc_reminder_$id") }.isSuccess }
        val work = uniqueWork("doc_reminder_$id")
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Expiry is 10 days out and the reminder falls 7 days before it, so the delay is 10 − 7 =
        // 3 days, with a minute of slack for the time since insertion.
        assertEquals(3 * day.toDouble(), work.initialDelayMillis.toDouble(), 60_000.0)
        // Marking the delay met runs the worker on the synchronous executor, which posts the
        // notification.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); nm.allNotifications.isNotEmpty() }
        assertTrue(nm.allNotifications.single().extras.getString("android.text")!!.contains("Insurance (#INS-1) expires in 7 days"))
    }

    @Test
    fun driverDialogSavesTheProfileAndSchedulesTheLicenceReminder() {
        runBlocking { db.driverDao().insertDriver(Driver(name = "Old", licenseNumber = "B123",
            licenseExpiryDate = System.currentTimeMillis() + 30 * day)) }
        show()
        tap("EditDriverButton")
        rule.onNodeWithTag("DriverNameInput").performTextReplacement("Kamal")
        rule.onNodeWithTag("DriverPhoneInput").performTextReplacement("0771234567")
        save("SaveDriverButton")
        shows("Kamal")
        val saved = runBlocking { db.driverDao().getDriver().first()!! }
        // Only name and phone were edited, so the licence number B123 is kept from the stored
        // driver.
        assertEquals(listOf("Kamal", "0771234567", "B123"), listOf(saved.name, saved.phone, saved.licenseNumber))
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); runCatching { uniqueWork("driver_license_reminder") }.isSuccess }
        // Licence expiry is 30 days out and the reminder 7 days before it: 30 − 7 = 23 days of
        // delay.
        assertEquals(23 * day.toDouble(), uniqueWork("driver_license_reminder").initialDelayMillis.toDouble(), 60_000.0)
    }

    @Test
    fun overdueOilChangeIsShownAndAResetMovesItOnAndLogsIt() {
        val v = vehicle("Alpha", km = 3100.0)
        show()
        tap("OpenMaintenanceCard")
        // At 3100 km the card reports 100 km overdue, so oil was due at 3000 km.
        shows("Overdue by 100 km")
        tap("Reset_OIL")
        tap("ConfirmReset")
        await(hasTestTag("ServiceDue_OIL"), present = false)
        // The reset counts from the current odometer: 3100 + 3000 = 6100, leaving 3000 km.
        shows("Next at 6100 km (3000 km left)")
        val log = runBlocking { db.maintenanceLogDao().getLogsForVehicle(v).first() }.single()
        assertEquals(listOf(3100.0, 6100.0), listOf(log.odometerKm, log.nextDueKm))
        assertEquals(6100.0, vehicles().single().nextOilChangeKm, 0.0)
    }
}
