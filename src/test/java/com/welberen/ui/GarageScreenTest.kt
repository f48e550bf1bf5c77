package com.welberen.ui

import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import com.welberen.data.local.entity.VehicleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2400dp")
class GarageScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(context)
    private val store = ViewModelStore()
    private val day = 86_400_000L

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    @After
    fun tearDown() {
        store.clear()
        AppDatabase.closeAndResetInstance()
    }

    private fun vehicle(name: String, km: Double = 0.0) = runBlocking {
        db.vehicleDao().insertVehicle(Vehicle(nickname = name, vehicleType = VehicleType.THREE_WHEELER,
            energyType = EnergyType.PETROL, totalCapacity = 8.0, efficiency = 28.0, isActive = true, currentMileageKm = km))
    }

    private fun show() {
        val vm = ViewModelProvider(store, MainViewModelFactory(
            db.incomeDao(), db.expenseDao(), db.customerDao(), db.tripDao(), db.vehicleDocumentDao(),
            db.driverDao(), db.vehicleDao(), db.creditRideDao(), db.scheduledHireDao(), context
        ))[MainViewModel::class.java]
        rule.setContent { GarageScreen(vm, onOpenDrawer = {}, isDarkMode = true, onDarkModeChange = {}) }
    }

    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun await(m: SemanticsMatcher, present: Boolean = true) = rule.waitUntil(5000) { (count(m) > 0) == present }
    private fun tap(tag: String) = await(hasTestTag(tag)).also { rule.onAllNodes(hasTestTag(tag)).onFirst().performClick() }
    private fun save(tag: String) = tap(tag).also { await(hasTestTag(tag), present = false) }
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun vehicles() = runBlocking { db.vehicleDao().getAllVehicles().first() }
    private fun uniqueWork(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    private fun register(name: String) {
        rule.onNode(hasText("+ Add Vehicle")).performClick()
        await(hasTestTag("SaveVehicleButton"))
        type("Vehicle Nickname (e.g. My Beast TukTuk)", name)
        save("SaveVehicleButton")
        await(hasText(name))
    }

    @Test
    fun vehiclesAreRegisteredEditedSwitchedAndDeleted() {
        show()
        register("Alpha")
        register("Bravo")
        val (a, b) = vehicles().sortedBy { it.id }
        assertTrue(a.isActive && !b.isActive)
        tap("EditVehicle_${a.id}")
        type("Vehicle Nickname (e.g. My Beast TukTuk)", "Alpha Prime")
        save("SaveVehicleButton")
        await(hasText("Alpha Prime"))
        tap("SetActive_${b.id}")
        rule.waitUntil(5000) { vehicles().first().id == b.id }
        assertEquals(listOf(true, false), vehicles().map { it.isActive })
        tap("DeleteVehicle_${a.id}")
        tap("ConfirmDeleteVehicle")
        await(hasText("Alpha Prime"), present = false)
        assertEquals(listOf("Bravo"), vehicles().map { it.nickname })
    }

    @Test
    fun baseFareAboveTheTypeCapIsRefused() {
        show()
        rule.onNode(hasText("+ Add Vehicle")).performClick()
        await(hasTestTag("SaveVehicleButton"))
        type("Vehicle Nickname (e.g. My Beast TukTuk)", "Capped")
        type("Base Fare (Rs.)", "140")
        tap("SaveVehicleButton")
        await(hasText("Base fare cannot exceed LKR 132"))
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
        await(hasText("10 days left"))
        tap("Document_$id")
        save("SaveDocumentButton")
        rule.waitUntil(5000) { runCatching { uniqueWork("doc_reminder_$id") }.isSuccess }
        val work = uniqueWork("doc_reminder_$id")
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(3 * day.toDouble(), work.initialDelayMillis.toDouble(), 60_000.0)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        rule.waitUntil(5000) { nm.allNotifications.isNotEmpty() }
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
        await(hasText("Kamal"))
        val saved = runBlocking { db.driverDao().getDriver().first()!! }
        assertEquals(listOf("Kamal", "0771234567", "B123"), listOf(saved.name, saved.phone, saved.licenseNumber))
        rule.waitUntil(5000) { runCatching { uniqueWork("driver_license_reminder") }.isSuccess }
        assertEquals(23 * day.toDouble(), uniqueWork("driver_license_reminder").initialDelayMillis.toDouble(), 60_000.0)
    }

    @Test
    fun overdueOilChangeIsShownAndAResetMovesItOnAndLogsIt() {
        val v = vehicle("Alpha", km = 3100.0)
        show()
        tap("OpenMaintenanceCard")
        await(hasText("Overdue by 100 km"))
        tap("Reset_OIL")
        tap("ConfirmReset")
        await(hasTestTag("ServiceDue_OIL"), present = false)
        await(hasText("Next at 6100 km (3000 km left)"))
        val log = runBlocking { db.maintenanceLogDao().getLogsForVehicle(v).first() }.single()
        assertEquals(listOf(3100.0, 6100.0), listOf(log.odometerKm, log.nextDueKm))
        assertEquals(6100.0, vehicles().single().nextOilChangeKm, 0.0)
    }
}
