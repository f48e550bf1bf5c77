/*
 * Compose tests of the wallet tab, run through the main activity and the view model it carries,
 * with helpers inherited from TestApp. Each test writes incomes and expenses straight to the
 * database, opens the wallet tab, works the screen, and checks the LKR totals, filter chips,
 * bucket dialogs and, in places, the view model's flows and stored rows. Every row is dated
 * relative to a single now, so an ago offset orders the rows. Each row's source or category embeds
 * its Double amount, which is why the feed shows labels such as Fare 1000.0.
 */
package com.welberen.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welberen.MainTab
import com.welberen.TestApp
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class WalletScreenTest : TestApp() {
    private val now = System.currentTimeMillis()

    private fun income(amount: Double, vehicleId: Long, ago: Long = 0) = runBlocking {
        db.incomeDao().insertIncome(Income(amount = amount, date = now - ago, source = "Fare $amount", vehicleId = vehicleId))
    }

    private fun expense(amount: Double, vehicleId: Long, ago: Long = 0) = runBlocking {
        db.expenseDao().insertExpense(Expense(amount = amount, date = now - ago, category = "Fuel $amount", vehicleId = vehicleId))
    }

    private fun show() = rule.activity.viewModel.also { open(MainTab.WALLET) }

    /**
     * performScrollTo brings an already composed node into view inside its scrollable parent
     * before the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()

    /**
     * Alpha earns 1000 and spends 100, and Bravo earns 600 and spends 40. The fleet's income,
     * expenses and net therefore read 1,600, 140 and 1,460, while Bravo alone nets 600 − 40 = 560
     * over two rows.
     */
    @Test
    fun ledgerOfTwoVehiclesNarrowsByTypeAndVehicle() {
        val a = vehicle("Alpha", active = true)
        val b = vehicle("Bravo", active = false)
        income(1000.0, a, 3000); income(600.0, b, 2000); expense(100.0, a, 1000); expense(40.0, b)
        show()
        shows("Fare 600.0")
        // The fleet: all four rows, with the fleet's totals; chips count the whole feed.
        listOf("Fare 1000.0", "Fuel 100.0", "Fuel 40.0", "LKR 1,600.00", "LKR 140.00", "LKR 1,460.00", "All (4)").forEach { shows(it) }
        tap("Expense (2)")
        shows("Fare 1000.0", present = false)
        shows("Fuel 40.0")
        tap("All (4)")
        rule.onNodeWithTag("WalletVehicleChip_$b").performScrollTo().performClick()
        // The filter narrows feed and totals to Bravo, and the card names Bravo, not the active Alpha.
        shows("Fare 1000.0", present = false)
        listOf("Fare 600.0", "Fuel 40.0", "LKR 560.00", "Bravo Net Profit", "All (2)").forEach { shows(it) }
    }

    @Test
    fun deletedTransactionLeavesFeedAndTotals() {
        val a = vehicle("Alpha", active = true)
        income(1000.0, a, 1000); income(300.0, a); expense(100.0, a)
        show()
        shows("LKR 1,200.00")
        tap("Fare 300.0")
        rule.onNodeWithTag("ConfirmDeleteTransaction").performClick()
        shows("Fare 300.0", present = false)
        shows("LKR 900.00")
        // Cancelling keeps the row.
        tap("Fuel 100.0")
        rule.onNodeWithText("Cancel").performClick()
        shows("Fuel 100.0")
        shows("LKR 1,000.00")
    }

    @Test
    fun maintenanceDisbursementLeavesTheBucketAndShowsInTheLedger() {
        val a = vehicle("Alpha", active = true)
        income(1000.0, a) // 50 % maintenance = 500, 20 % savings = 200, 30 % personal = 300
        val vm = show()
        shows("LKR 500.00")
        tap("Maintenance")
        rule.onNodeWithTag("BucketAmountField").performTextInput("120")
        rule.onNodeWithTag("ConfirmBucketTransfer").performClick()
        // 500 − 120 leaves 380 in the maintenance bucket.
        shows("LKR 380.00")
        shows("Maintenance disbursement")
        // A transfer is no expense: income and net stay.
        shows("LKR 1,000.00")
        // Deleting the transfer gives the money back to the bucket.
        tap("Maintenance disbursement")
        rule.onNodeWithTag("ConfirmDeleteTransaction").performClick()
        shows("LKR 500.00")
        assertEquals(0, vm.walletTransactions.value.count { it.isTransfer })
    }

    @Test
    fun withSeveralVehiclesTheTileAsksForOneAndBankDepositMovesCashToBank() {
        val a = vehicle("Alpha", active = true)
        val b = vehicle("Bravo", active = false)
        income(1000.0, a); income(5000.0, b)
        val vm = show()
        shows("LKR 300.00")
        tap("Savings")
        rule.onNodeWithTag("DisburseVehicle_$a").performClick()
        shows("For Alpha")
        shows("Cash on hand: LKR 200.00 · In bank: LKR 0.00")
        rule.onNodeWithTag("BucketAmountField").performTextInput("150")
        rule.onNodeWithTag("ConfirmBucketTransfer").performClick()
        shows("Bank deposit")
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.bucketBalances.value.bankVaultedSavings == 150.0 }
        val balances = vm.bucketBalances.value
        // The savings stay whole (cash and bank); the other buckets are untouched.
        assertEquals(listOf(50.0, 200.0, 300.0, 500.0),
            listOf(balances.cashSavingsOnHand, balances.savingBalance, balances.personalBalance, balances.investmentBalance))
    }

    /**
     * Opens the add dialog and checks that Confirm stays disabled until an amount is typed. A
     * category is picked only when one is given; when it is null, the dialog's preset stays, which
     * the feed then shows as Fuel.
     */
    private fun addExpense(amount: String, category: String? = null) {
        tap("Add Expense")
        rule.onNodeWithTag("ConfirmAddExpense").assertIsNotEnabled() // an empty amount can't be confirmed
        rule.onNodeWithTag("ExpenseAmountField").performTextInput(amount)
        category?.let { rule.onNodeWithTag("ExpenseCategory_$it").performClick() }
        rule.onNodeWithTag("ConfirmAddExpense").performClick()
    }

    @Test
    fun expensesRecordedOnTheWalletReachTheFeedTotalsAndHome() {
        val a = vehicle("Alpha", active = true)
        income(3000.0, a, 1000)
        show()
        // With no expense yet the Expense filter shows the guidance, its lines one under another.
        tap("Expense (0)")
        shows("How to start:")
        val empty = rule.onNodeWithText("No transactions to show yet").fetchSemanticsNode().boundsInRoot
        // The empty-state message must end above the guidance, so the two lines are stacked rather
        // than side by side.
        assertTrue(empty.bottom <= rule.onNodeWithText("How to start:").fetchSemanticsNode().boundsInRoot.top)
        tap("All (1)")
        addExpense("500")
        addExpense("1200", "SERVICE")
        // 500 + 1,200 gives 1,700 in expenses, both charged to the active Alpha since no vehicle
        // filter is set. On Home, today's net is 3,000 − 1,700 = 1,300.
        listOf("Fuel", "Service / Maintenance", "LKR 1,700.00").forEach { shows(it) }
        assertEquals(listOf(a, a), runBlocking { db.expenseDao().getAllExpenses().first() }.map { it.vehicleId })
        open(MainTab.HOME)
        shows("LKR 1,700.00") // expenses today
        shows("LKR 1,300.00") // net profit today
    }

    @Test
    fun filteredToASecondVehicleTheBucketDialogAndExpenseServeThatVehicle() {
        val a = vehicle("Alpha", active = true)
        val b = vehicle("Bravo", active = false)
        income(1000.0, a); income(5000.0, b)
        show()
        rule.onNodeWithTag("WalletVehicleChip_$b").performScrollTo().performClick()
        shows("Bravo Net Profit")
        tap("Maintenance")
        shows("For Bravo")
        shows("Available: LKR 2,500.00")
        rule.onNodeWithTag("BucketAmountField").performTextInput("100")
        rule.onNodeWithTag("ConfirmBucketTransfer").performClick()
        addExpense("300")
        tap("Maintenance")
        shows("Available: LKR 2,100.00")
        assertEquals(listOf(b), runBlocking { db.expenseDao().getAllExpenses().first() }.map { it.vehicleId })
    }
}
