/*
 * Checks the home dashboard against rows written straight into the database through the TestApp
 * base's rule, database and vehicle helper. Tests cover today's profit and month-to-date income
 * for the active vehicle only, the reminders badge with its sheet of upcoming hires, service
 * reminders and expiring documents, the sheet's links to other tabs and to the dialler, and
 * switching the active vehicle from the header chip. Text checks match substrings and poll for up
 * to 15 s, since the screen updates as the data arrives.
 */
package com.welberen.ui

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welberen.MainTab
import com.welberen.TestApp
import com.welberen.data.local.entity.Customer
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.VehicleDocument
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardScreenTest : TestApp() {
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds, used for document expiry dates and for the income dated before the
     * month began.
     */
    private val dayMs = 86_400_000L

    private fun await(text: String, present: Boolean = true) = shows(text, present, substring = true)

    @Test
    fun todayShowsNetProfitAndMonthToDateIncomeOfTheActiveVehicle() = runBlocking {
        val a = vehicle("Alpha")
        val b = vehicle("Bravo", active = false)
        val firstOfMonth = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 1)
        }.timeInMillis
        // On the 1st, an income dated the 1st at 01:00 would fall on today, changing today's
        // totals, so it is then left out.
        val earlierThisMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1
        db.incomeDao().insertIncome(Income(amount = 1000.0, date = now, source = "Fare", vehicleId = a))
        db.expenseDao().insertExpense(Expense(amount = 250.0, date = now, category = "Fuel", vehicleId = a))
        if (earlierThisMonth) db.incomeDao().insertIncome(Income(amount = 500.0, date = firstOfMonth, source = "Old", vehicleId = a))
        // Two days before the 1st is always in the previous month, so this income never counts.
        db.incomeDao().insertIncome(Income(amount = 700.0, date = firstOfMonth - 2 * dayMs, source = "Last month", vehicleId = a))
        // Bravo is inactive, so its 9,000 must appear in none of the totals.
        db.incomeDao().insertIncome(Income(amount = 9000.0, date = now, source = "Other car", vehicleId = b))
        // Today's net profit for Alpha: 1,000 − 250 = 750.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("NetProfitToday").assertTextContains("LKR 750.00") }.isSuccess }
        // Month-to-date income: 1,000 + 500 = 1,500, or just 1,000 when today is the 1st.
        await(if (earlierThisMonth) "LKR 1,500.00" else "LKR 1,000.00")
        await("LKR 1,000.00")
        await("LKR 250.00")
    }

    @Test
    fun badgeCountsHireAndExpiringDocumentAndSheetLinksSwitchTheTab() = runBlocking {
        val a = vehicle("Alpha")
        val client = db.customerDao().insertCustomer(Customer(name = "Nimal", phone = "0771234567"))
        db.scheduledHireDao().insertScheduledHire(ScheduledHire(title = "Airport drop", clientId = client, timestampInMillis = now + 2 * 3_600_000L))
        // The extra minute keeps the whole-day count at 3 while the test runs.
        db.vehicleDocumentDao().insertDocument(VehicleDocument(vehicleId = a, title = "Revenue Licence", documentNumber = "RL-1", expiryDate = now + 3 * dayMs + 60_000))
        db.vehicleDocumentDao().insertDocument(VehicleDocument(vehicleId = a, title = "Insurance", documentNumber = "IN-1", expiryDate = now + 30 * dayMs))
        // The next hire within 24 h is on the screen itself.
        await("Airport drop")
        // The badge counts the hire within 24 h and the licence expiring in 3 days: 2.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("ReminderBadge", useUnmergedTree = true).assertTextEquals("2") }.isSuccess }
        rule.onNodeWithTag("RemindersBell").performClick()
        await("UPCOMING HIRES (1)")
        await("Nimal")
        await("Revenue Licence")
        await("3 days left")
        // A document due in 30 days is too far off to be listed.
        await("Insurance", present = false)
        rule.onNodeWithTag("DialClient").performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        // Dialling from the sheet opens the dialler with the client's phone, without placing a
        // call.
        assertEquals(Intent.ACTION_DIAL to "tel:0771234567", dial.action to dial.data.toString())
        rule.onNodeWithText("Go to garage").performClick()
        await("vehicles registered")
        // Going back home is needed because the garage link switched tabs.
        open(MainTab.HOME)
        rule.onNodeWithTag("RemindersBell").performClick()
        rule.onNodeWithText("Go to planner").performClick()
        await("Scheduled hires and long-drop fares")
    }

    @Test
    fun servicesNearDueCountAndShowAndExpiredDocumentsStayListed() = runBlocking {
        // Oil (due 3000) counts from 2800, full service (6000) not yet; tyres (15000) not yet.
        val a = vehicle("Alpha", km = 2850.0)
        db.vehicleDocumentDao().insertDocument(VehicleDocument(vehicleId = a, title = "Emission Test", documentNumber = "E-1", expiryDate = now - 2 * dayMs))
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("ReminderBadge", useUnmergedTree = true).assertTextEquals("2") }.isSuccess }
        rule.onNodeWithTag("RemindersBell").performClick()
        await("Oil change")
        await("Full service", present = false)
        // A document that expired 2 days ago stays listed, marked expired.
        await("Expired")
    }

    @Test
    fun headerVehicleChipSwitchesTheActiveVehicle() {
        vehicle("Alpha")
        val b = vehicle("Bravo", active = false)
        await("Alpha")
        rule.onNodeWithTag("HeaderVehicleChip").performClick()
        rule.onNodeWithTag("SwitchVehicle_$b").performClick()
        // The chip shows the newly active vehicle's name once the switch has been stored.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("HeaderVehicleChip").assertTextContains("Bravo", substring = true) }.isSuccess }
    }
}
