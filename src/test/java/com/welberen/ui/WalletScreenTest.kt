package com.welberen.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest names no ComponentActivity (ui-test-manifest is not merged): register it first.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(rule)
    private val db = AppDatabase.getDatabase(context)
    private val store = ViewModelStore()
    private val now = System.currentTimeMillis()

    @After
    fun tearDown() {
        store.clear()
        AppDatabase.closeAndResetInstance()
    }

    private fun vehicle(name: String, active: Boolean) = runBlocking {
        db.vehicleDao().insertVehicle(
            Vehicle(nickname = name, vehicleType = VehicleType.THREE_WHEELER, energyType = EnergyType.PETROL,
                totalCapacity = 8.0, efficiency = 28.0, isActive = active)
        )
    }

    private fun income(amount: Double, vehicleId: Long, ago: Long = 0) = runBlocking {
        db.incomeDao().insertIncome(Income(amount = amount, date = now - ago, source = "Fare $amount", vehicleId = vehicleId))
    }

    private fun expense(amount: Double, vehicleId: Long, ago: Long = 0) = runBlocking {
        db.expenseDao().insertExpense(Expense(amount = amount, date = now - ago, category = "Fuel $amount", vehicleId = vehicleId))
    }

    private fun show(): MainViewModel {
        val vm = ViewModelProvider(store, MainViewModelFactory(
            db.incomeDao(), db.expenseDao(), db.customerDao(), db.tripDao(), db.vehicleDocumentDao(),
            db.driverDao(), db.vehicleDao(), db.creditRideDao(), db.scheduledHireDao(), context
        ))[MainViewModel::class.java]
        rule.setContent { WalletScreen(vm, isDarkMode = true) }
        return vm
    }

    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun await(text: String, present: Boolean = true) =
        rule.waitUntil(5000) { (count(hasText(text)) > 0) == present }
    private fun tap(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()

    @Test
    fun ledgerOfTwoVehiclesNarrowsByTypeAndVehicle() {
        val a = vehicle("Alpha", active = true)
        val b = vehicle("Bravo", active = false)
        income(1000.0, a, 3000); income(600.0, b, 2000); expense(100.0, a, 1000); expense(40.0, b)
        show()
        await("Fare 600.0")
        // The fleet: all four rows, with the fleet's totals; chips count the whole feed.
        listOf("Fare 1000.0", "Fuel 100.0", "Fuel 40.0", "LKR 1,600.00", "LKR 140.00", "LKR 1,460.00", "All (4)").forEach { await(it) }
        tap("Expense (2)")
        await("Fare 1000.0", present = false)
        await("Fuel 40.0")
        tap("All (4)")
        rule.onNodeWithTag("WalletVehicleChip_$b").performScrollTo().performClick()
        // The filter narrows feed and totals to Bravo, and the card names Bravo, not the active Alpha.
        await("Fare 1000.0", present = false)
        listOf("Fare 600.0", "Fuel 40.0", "LKR 560.00", "Bravo Net Profit", "All (2)").forEach { await(it) }
    }

    @Test
    fun deletedTransactionLeavesFeedAndTotals() {
        val a = vehicle("Alpha", active = true)
        income(1000.0, a, 1000); income(300.0, a); expense(100.0, a)
        show()
        await("LKR 1,200.00")
        tap("Fare 300.0")
        rule.onNodeWithTag("ConfirmDeleteTransaction").performClick()
        await("Fare 300.0", present = false)
        await("LKR 900.00")
        // Cancelling keeps the row.
        tap("Fuel 100.0")
        rule.onNodeWithText("Cancel").performClick()
        await("Fuel 100.0")
        await("LKR 1,000.00")
    }

    @Test
    fun maintenanceDisbursementLeavesTheBucketAndShowsInTheLedger() {
        val a = vehicle("Alpha", active = true)
        income(1000.0, a) // 50 % maintenance = 500, 20 % savings = 200, 30 % personal = 300
        val vm = show()
        await("LKR 500.00")
        tap("Maintenance")
        rule.onNodeWithTag("BucketAmountField").performTextInput("120")
        rule.onNodeWithTag("ConfirmBucketTransfer").performClick()
        await("LKR 380.00")
        await("Maintenance disbursement")
        // A transfer is no expense: income and net stay.
        await("LKR 1,000.00")
        // Deleting the transfer gives the money back to the bucket.
        tap("Maintenance disbursement")
        rule.onNodeWithTag("ConfirmDeleteTransaction").performClick()
        await("LKR 500.00")
        assertEquals(0, vm.walletTransactions.value.count { it.isTransfer })
    }

    @Test
    fun withSeveralVehiclesTheTileAsksForOneAndBankDepositMovesCashToBank() {
        val a = vehicle("Alpha", active = true)
        val b = vehicle("Bravo", active = false)
        income(1000.0, a); income(5000.0, b)
        val vm = show()
        await("LKR 300.00")
        tap("Savings")
        rule.onNodeWithTag("DisburseVehicle_$a").performClick()
        await("For Alpha")
        await("Cash on hand: LKR 200.00 · In bank: LKR 0.00")
        rule.onNodeWithTag("BucketAmountField").performTextInput("150")
        rule.onNodeWithTag("ConfirmBucketTransfer").performClick()
        await("Bank deposit")
        rule.waitUntil(5000) { vm.bucketBalances.value.bankVaultedSavings == 150.0 }
        val balances = vm.bucketBalances.value
        // The savings stay whole (cash and bank); the other buckets are untouched.
        assertEquals(listOf(50.0, 200.0, 300.0, 500.0),
            listOf(balances.cashSavingsOnHand, balances.savingBalance, balances.personalBalance, balances.investmentBalance))
    }
}
