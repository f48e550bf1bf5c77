/*
 * Shared ground for the MainActivity UI tests, plus appViewModel, which builds MainViewModel from
 * every DAO of the database through its factory. Each test instance sets up the update server and
 * clears ride state in a field initializer. That initializer runs when JUnit constructs the
 * instance, before the rule launches the activity. @After undoes the property, closes the server
 * and resets the database singleton, so the next test opens a new one. The helpers wait on the
 * semantics tree instead of asserting at once, so a check tolerates content that appears after a
 * delay.
 */
package com.welberen

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import com.welberen.data.repository.RideTrackingRepository
import com.welberen.stubs.UpdateServer
import com.welberen.ui.MainViewModel
import com.welberen.ui.MainViewModelFactory
import com.welberen.util.VersionCheckerUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainViewModel over the DAOs of [db], as MainActivity makes it, kept in [store]. */
fun appViewModel(store: ViewModelStore, db: AppDatabase, context: Context): MainViewModel = ViewModelProvider(store, MainViewModelFactory(
    db.incomeDao(), db.expenseDao(), db.customerDao(), db.tripDao(), db.vehicleDocumentDao(),
    db.driverDao(), db.vehicleDao(), db.creditRideDao(), db.scheduledHireDao(), context
))[MainViewModel::class.java]

/**
 * Base of the tests that start WelbeRen from MainActivity and reach a screen as a user does (tab,
 * drawer, sheet). The update check asks the stand-in release host (stubs' UpdateServer), which
 * announces no newer version; no ride is left running by another test. The screen is a tall one, so
 * that a row scrolled into view is not left under the bottom bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2400dp")
abstract class TestApp {
    private val server = UpdateServer(0, "1.0").also {
        System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, it.url)
        RideTrackingRepository.resetRide()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val db: AppDatabase get() = AppDatabase.getDatabase(rule.activity)

    @After
    fun closeApp() {
        System.clearProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY)
        server.close()
        AppDatabase.closeAndResetInstance()
    }

    fun open(tab: MainTab) = rule.onNodeWithTag(tab.testTag).performClick()

    /**
     * Polls for up to 15 seconds until the existence of a matching node in the unmerged tree
     * equals present. With present false it waits for the node to go, and a timeout fails the
     * test.
     */
    fun await(matcher: SemanticsMatcher, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    fun shows(text: String, present: Boolean = true, substring: Boolean = false) = await(hasText(text, substring), present)

    /**
     * Inserts a petrol three-wheeler and returns the insert's result, which the DAO tests use as
     * the new row's id.
     */
    fun vehicle(name: String, active: Boolean = true, km: Double = 0.0) = runBlocking {
        db.vehicleDao().insertVehicle(Vehicle(nickname = name, vehicleType = VehicleType.THREE_WHEELER, energyType = EnergyType.PETROL,
            totalCapacity = 8.0, efficiency = 28.0, isActive = active, currentMileageKm = km))
    }
}
