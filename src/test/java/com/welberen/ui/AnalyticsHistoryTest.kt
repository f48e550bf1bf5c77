/*
 * Runs the full main activity on a fixed 411×891 dp screen, with PDF output shadowed, to check the
 * analytics and trip history screens against rows written straight into the database. Screens are
 * reached through the header avatar menu, and assertions poll for up to 15 s until text appears or
 * is gone. The version check is pointed at a local update server through a system property set
 * before the activity starts; the property, the server and the database singleton are released
 * after each test.
 */
package com.welberen.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.welberen.MainActivity
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import com.welberen.stubs.ShadowPdfDocument
import com.welberen.stubs.UpdateServer
import com.welberen.util.ServiceStateUtil
import com.welberen.util.VersionCheckerUtil
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfDocument::class])
class AnalyticsHistoryTest {
    /**
     * Initialised before the rule, so the property is already set when the activity is launched.
     */
    private val server = UpdateServer(0, "1.0").also { System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, it.url) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through a getter so each use fetches the database instance currently open for the
     * activity.
     */
    private val db get() = AppDatabase.getDatabase(rule.activity)

    @After
    fun tearDown() {
        System.clearProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY)
        server.close()
        AppDatabase.closeAndResetInstance()
    }

    /**
     * Polls the unmerged tree until a node with exactly this text exists or, when present is
     * false, until none does.
     */
    private fun shows(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun open(item: String) {
        rule.onNodeWithTag("HeaderAvatar").performClick()
        // Only the selectable menu entry is clicked, not some other node with the same text.
        rule.onNode(hasText(item) and isSelectable()).performClick()
        rule.waitForIdle()
    }

    private fun vehicle(name: String, plate: String, active: Boolean) = runBlocking {
        db.vehicleDao().insertVehicle(Vehicle(nickname = name, vehicleNumber = plate, vehicleType = VehicleType.THREE_WHEELER,
            energyType = EnergyType.PETROL, totalCapacity = 8.0, efficiency = 28.0, isActive = active))
    }

    private val now = System.currentTimeMillis()
    /**
     * Day 15 exists in every month, so this always falls inside the previous month, whatever today
     * is.
     */
    private val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 15) }.timeInMillis

    @Test
    fun analyticsGivesEachMonthsLedgerAndBreakdownAndFollowsTheSwitchedVehicle() = runBlocking {
        val a = vehicle("Alpha", "WP AB-1234", true)
        val b = vehicle("Bravo", "WP CD-5678", false)
        db.incomeDao().insertIncome(Income(amount = 6000.0, date = now, source = "Fares", vehicleId = a))
        db.expenseDao().insertExpense(Expense(amount = 800.0, date = now, category = "Fuel", vehicleId = a))
        db.expenseDao().insertExpense(Expense(amount = 250.0, date = now, category = "Food & Tea", vehicleId = a))
        db.incomeDao().insertIncome(Income(amount = 4200.0, date = lastMonth, source = "Fares", vehicleId = a))
        db.expenseDao().insertExpense(Expense(amount = 1300.0, date = lastMonth, category = "Service", vehicleId = a))
        db.incomeDao().insertIncome(Income(amount = 7000.0, date = lastMonth, source = "Fares", vehicleId = b))
        open("Check Analytics")
        // This month for Alpha: income 6,000 minus expenses 800 + 250 = 1,050 leaves a net of
        // 4,950.
        listOf("LKR 4,950.00", "LKR 6,000.00", "LKR 1,050.00", "LKR 800.00", "LKR 250.00").forEach { shows(it) }
        rule.onNodeWithContentDescription("Previous month").performClick()
        // Last month for Alpha: 4,200 − 1,300 = 2,900, and its only expense category is Service.
        listOf("LKR 2,900.00", "LKR 4,200.00", "Service").forEach { shows(it) }
        shows("Fuel", present = false)
        rule.onNodeWithTag("HeaderVehicleChip").performClick()
        rule.onNodeWithTag("SwitchVehicle_$b").performClick()
        // Switching vehicles keeps the previous month selected, where Bravo's only income is
        // 7,000, with no expenses.
        shows("LKR 7,000.00")
        shows("Service", present = false)
    }

    @Test
    fun bucketRulesNotTotallingHundredAreRefusedAndAValidSetIsStored() {
        open("Check Analytics")
        // Picks the clickable Settings inside a scrollable container, so other nodes with the same
        // text are ignored.
        rule.onNode(hasText("Settings") and hasClickAction() and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
        // Every node offering SetProgress is a slider; indices 0 and 2 are the first and third
        // buckets.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        // Moving the first bucket from 50 to 55 makes the total 55 + 20 + 30 = 105%.
        rule.onNodeWithText("105%").assertExists()
        rule.onNodeWithText("Save Allocation").assertIsNotEnabled().performClick()
        // The disabled button changes nothing: the stored split is still 50/20/30.
        assertEquals(Triple(50f, 20f, 30f), ServiceStateUtil.getBucketPercentages(rule.activity))
        // Lowering the third bucket to 25 brings the total back to 100%.
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
        rule.onNodeWithText("Save Allocation").assertIsEnabled().performClick()
        assertEquals(Triple(55f, 20f, 25f), ServiceStateUtil.getBucketPercentages(rule.activity))
        shows("Allocation: 55%")
    }

    @Test
    fun historyListsAndFiltersTripsAndTheReceiptSharesAPdfOfTheTripsOwnPlateAndFare() = runBlocking {
        val a = vehicle("Alpha", "WP AB-1234", true)
        val b = vehicle("Bravo", "WP CD-5678", false)
        db.tripDao().insertTrip(Trip(amount = 1250.0, date = now - 7_200_000, vehicleId = a, distanceKm = 3.0, vehicleNumber = "WP AB-1234"))
        db.tripDao().insertTrip(Trip(amount = 750.0, date = now - 3_600_000, vehicleId = a, distanceKm = 2.0, vehicleNumber = "WP AB-1234"))
        db.tripDao().insertTrip(Trip(amount = 2000.0, date = now, vehicleId = b, distanceKm = 10.0, durationSeconds = 1800,
            vehicleNumber = "WP CD-5678", driverName = "Nimal"))
        open("Trip History")
        // All three trips: 3 trips, 3 + 2 + 10 = 15.0 km and 1,250 + 750 + 2,000 = 4,000.
        listOf("3", "15.0 km", "LKR 4,000.00").forEach { shows(it) }
        rule.onNode(hasText("Bravo", substring = true) and hasClickAction()).performClick()
        // Filtering to Bravo leaves its one 10 km trip, so the overall 4,000 total is gone.
        listOf("1", "10.0 km").forEach { shows(it) }
        shows("LKR 4,000.00", present = false)
        rule.onNode(hasText("All vehicles") and hasClickAction()).performClick()
        shows("3")
        // Opens the details of Bravo's trip, the only one of 2,000.
        rule.onNode(hasText("LKR 2,000.00") and hasClickAction()).performClick()
        shows("WP CD-5678")
        shows("Nimal")
        rule.onNodeWithText("Share PDF receipt").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.welberen.fileprovider", uri.authority)
        // The receipt is read from cache/receipts under the URI's last segment; ISO-8859-1 maps
        // each byte to one char so the raw PDF text can be searched.
        val pdf = File(File(rule.activity.cacheDir, "receipts"), uri.lastPathSegment!!).readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4"))
        // Each value must appear as a PDF text-showing operand; the receipt prints distance with
        // two decimals, while the list uses one.
        assertTrue(pdf.contains("(LKR 2,000.00) Tj") && pdf.contains("(WP CD-5678) Tj") && pdf.contains("(10.00 km) Tj"))
    }
}
