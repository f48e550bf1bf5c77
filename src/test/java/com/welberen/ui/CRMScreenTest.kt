/*
 * Exercises the client and credit-ride screen, opened on the CRM tab before each test through the
 * TestApp base, which also supplies the compose rule, the database and the shows and open helpers.
 * Tests act on tagged nodes and confirm dialogs, then check both the screen and the rows read back
 * from the customer and credit-ride DAOs. They cover adding, editing, dialling and deleting
 * clients, credit rides with their due and expected income, settling, and form validation.
 */
package com.welberen.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welberen.MainTab
import com.welberen.TestApp
import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class CRMScreenTest : TestApp() {
    @Before
    fun show() {
        open(MainTab.CRM)
    }

    private fun tag(t: String) = rule.onNodeWithTag(t)
    private fun customers() = runBlocking { db.customerDao().getAllCustomers().first() }
    private fun rides() = runBlocking { db.creditRideDao().getAllCreditRides().first() }
    /**
     * Takes the first customer with that name; first() throws when there is none.
     */
    private fun idOf(name: String) = customers().first { it.name == name }.id

    private fun addClient(name: String, phone: String) {
        tag("AddClientFab").performClick()
        tag("ClientNameInput").performTextInput(name)
        tag("ClientPhoneInput").performTextInput(phone)
        tag("SaveClientButton").performClick()
        shows(name)
    }

    /**
     * When type is null, the service type field is left as the form fills it.
     */
    private fun addRide(clientId: Long, amount: String, type: String? = null) {
        val before = rides().size
        tag("AddCreditRide_$clientId").performClick()
        tag("CreditAmountInput").performTextInput(amount)
        type?.let { tag("ServiceTypeInput").performTextReplacement(it) }
        tag("SaveCreditRideButton").performClick()
        // The save is asynchronous, so this polls until the ride count has grown by exactly one.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rides().size == before + 1 }
    }

    /** Clients A and B with one open credit ride each: a "Hire" of [aOwes] and a "Drop" of 70. */
    private fun clientsAAndB(aOwes: Double) = runBlocking {
        // Inserts each customer, then one unsettled ride tied to the id the insert returned; the
        // list of ids is in A, B order.
        listOf(Triple("A", aOwes, "Hire"), Triple("B", 70.0, "Drop")).map { (name, amount, type) ->
            db.customerDao().insertCustomer(Customer(name = name)).also {
                db.creditRideDao().insertCreditRide(CreditRide(clientId = it, amount = amount, serviceType = type))
            }
        }
    }

    /**
     * Confirms whichever confirmation dialog is open.
     */
    private fun confirm() = tag("ConfirmDialogButton").performClick()

    @Test
    fun clientsAreAddedEditedCalledAndDeleted() {
        addClient("Nimal", "0771234567")
        // An empty phone is accepted; only the name is required.
        addClient("Kamal", "")
        // The count line reads the number of stored clients.
        shows("2 registered clients")

        tag("EditClient_${idOf("Kamal")}").performClick()
        tag("ClientNameInput").performTextReplacement("Kamal Perera")
        tag("SaveClientButton").performClick()
        shows("Kamal Perera")

        tag("ClientRow_${idOf("Nimal")}").performClick()
        tag("CallClient").performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Calling starts a dial intent with the client's phone as a tel: URI, without placing the
        // call itself.
        assertEquals("tel:0771234567", dial.dataString)
        tag("ClientBack").performClick()

        tag("DeleteClient_${idOf("Nimal")}").performClick()
        confirm()
        shows("Nimal", present = false)
        // The stored rows confirm the delete removed the client from the database, not only from
        // the screen.
        assertEquals(listOf("Kamal Perera"), customers().map { it.name })
        shows("1 registered clients")
    }

    @Test
    fun creditRidesShowDueAndExpectedIncomeThenSettleAndDelete() {
        addClient("Nimal", "077")
        val id = idOf("Nimal")
        addRide(id, "120")
        addRide(id, "80", "Airport Drop")
        // Due is the sum of the open rides: 120 + 80 = 200.
        shows("Due: LKR 200.00")
        // The row names the first open ride's service type and counts the open rides.
        shows("Credit Hire · 2 trips")
        // Expected income counts every unsettled credit ride, here 200.
        tag("ExpectedIncomeAmount").assertTextEquals("LKR 200.00")

        tag("ClientRow_$id").performClick()
        tag("SettlePaymentButton").assertIsEnabled().performClick()
        confirm()
        shows("Payment Already Settled")
        tag("SettlePaymentButton").assertIsNotEnabled()
        // Settling marks all of the client's rides as settled, not just one.
        assertEquals(listOf(true, true), rides().map { it.isSettled })

        val ride = rides().first()
        tag("DeleteCreditRide_${ride.id}").performClick()
        confirm()
        // Deleting a ride removes its row from the database after the confirm.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rides().size == 1 }
        tag("ClientBack").performClick()
        // With no open rides left, the row still reads Credit Hire with a count of 0.
        shows("Credit Hire · 0 trips")
        // Settled rides no longer count as expected income, so it drops to 0.
        tag("ExpectedIncomeAmount").assertTextEquals("LKR 0.00")
    }

    @Test
    fun settlingOneClientLeavesOthersDueAndFormsNeedTheirValues() {
        // The expected income before settling is 50 + 70 = 120.
        val (a, _) = clientsAAndB(50.0)
        shows("LKR 120.00")
        tag("ClientRow_$a").performClick()
        tag("SettlePaymentButton").performClick()
        confirm()
        shows("Payment Already Settled")
        tag("ClientBack").performClick()
        // Settling A leaves only B's 70 due, both in the total and on B's row.
        shows("LKR 70.00")
        shows("Due: LKR 70.00")
        shows("Drop · 1 trips")

        // No client without a name, no credit ride without an amount above zero.
        tag("AddClientFab").performClick()
        // An empty name keeps the save button disabled.
        tag("SaveClientButton").assertIsNotEnabled()
        tag("ClientPhoneInput").performTextInput("071")
        // A phone alone does not enable saving.
        tag("SaveClientButton").assertIsNotEnabled()
    }

    @Test
    fun creditRideNeedsAnAmountAboveZero() {
        val a = runBlocking { db.customerDao().insertCustomer(Customer(name = "A")) }
        shows("A")
        tag("AddCreditRide_$a").performClick()
        tag("SaveCreditRideButton").assertIsNotEnabled()
        tag("CreditAmountInput").performTextInput("0")
        // Zero is not above zero, so the button stays disabled.
        tag("SaveCreditRideButton").assertIsNotEnabled()
        tag("CreditAmountInput").performTextReplacement("35.5")
        tag("SaveCreditRideButton").assertIsEnabled().performClick()
        // 35.5 is saved and shown as the client's due amount with two decimals.
        shows("Due: LKR 35.50")
    }

    @Test
    fun deletingAClientTakesItsCreditRidesOutOfTheExpectedIncome() {
        val (a, b) = clientsAAndB(400.0)
        // The expected income before deleting is 400 + 70 = 470.
        shows("LKR 470.00")
        tag("DeleteClient_$a").performClick()
        confirm()
        shows("LKR 70.00")
        shows("1 unsettled credit rides", substring = true)
        // Deleting A also deleted its credit ride, leaving only B's.
        assertEquals(listOf(b), rides().map { it.clientId })
    }
}
