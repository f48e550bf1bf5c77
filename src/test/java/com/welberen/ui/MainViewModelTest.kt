/*
 * Builds MainViewModel through appViewModel on the real AppDatabase under Robolectric, seeds rows
 * straight through the DAOs, and reads the view model's StateFlows once they reach the expected
 * value. Each test gets a fresh database and a fresh view model store. tearDown clears the store,
 * closes and resets the database singleton, and only then restores the Main dispatcher. Every
 * figure checked is traced from the seeded amounts.
 */
package com.welberen.ui

import android.content.Context
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.welberen.appViewModel
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import com.welberen.data.local.entity.VehicleType
import com.welberen.util.ServiceStateUtil
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    private lateinit var db: AppDatabase
    private val now = System.currentTimeMillis()
    /**
     * Today's day of the month; tests that seed a row on the first of the month do so only when
     * that is not also today.
     */
    private val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    /**
     * Midnight on day 1 of this month; seconds and milliseconds are left as they are now.
     */
    private val firstOfMonth = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    }.timeInMillis
    /**
     * One day before day 1 falls in the previous month, outside the month-to-date figures.
     */
    private val lastMonth = firstOfMonth - 86_400_000L

    @Before
    fun setUp() {
        // Unconfined runs main-dispatched coroutines at once in the calling thread until they
        // first suspend, and it must be set before any view model exists.
        Dispatchers.setMain(Dispatchers.Unconfined)
        db = AppDatabase.getDatabase(context)
    }

    @After
    fun tearDown() {
        store.clear()
        AppDatabase.closeAndResetInstance()
        Dispatchers.resetMain()
    }

    private fun viewModel(): MainViewModel = appViewModel(store, db, context)

    /** The first value that passes, or the value at the time-out, for the assertion to show. */
    private fun <T> StateFlow<T>.await(check: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(5000) { first(check) } } ?: value

    /**
     * Returns the inserted row id, which is used as vehicleId in the seeded incomes and expenses.
     */
    private fun vehicle(active: Boolean, efficiency: Double = 28.0, mileage: Double = 0.0): Long = runBlocking {
        db.vehicleDao().insertVehicle(
            Vehicle(
                nickname = "V", vehicleType = VehicleType.THREE_WHEELER, energyType = EnergyType.PETROL,
                totalCapacity = 8.0, efficiency = efficiency, isActive = active, currentMileageKm = mileage
            )
        )
    }

    private fun income(amount: Double, date: Long, vehicleId: Long) =
        runBlocking { db.incomeDao().insertIncome(Income(amount = amount, date = date, vehicleId = vehicleId)) }

    private fun expense(amount: Double, date: Long, vehicleId: Long) =
        runBlocking { db.expenseDao().insertExpense(Expense(amount = amount, date = date, category = "Fuel", vehicleId = vehicleId)) }

    @Test
    fun todayMonthAndAllTimeFiguresFollowTheActiveVehicle() {
        val a = vehicle(active = true)
        val b = vehicle(active = false)
        income(1000.0, now, a)
        // Income with vehicleId 0 counts for the active vehicle as well, while b's 5000 never
        // does.
        income(200.0, now, 0)
        income(5000.0, now, b)
        income(700.0, lastMonth, a)
        // On day 1 the first of the month is today, so the extra 500 would change today's figures;
        // it is then skipped and counts as 0.
        val early = if (day > 1) 500.0.also { income(it, firstOfMonth, a) } else 0.0
        expense(300.0, now, a)
        expense(100.0, lastMonth, a)
        val vm = viewModel()

        // All time for a and vehicle 0 is 1000 + 200 + 700 + early income, minus 300 + 100 of
        // expenses, which gives 1500 + early.
        assertEquals(1500.0 + early, vm.netProfitAllTime.await { it == 1500.0 + early }, 0.0)
        assertEquals(1200.0, vm.todayIncome.await { it == 1200.0 }, 0.0)
        // Today: 1200 income − 300 expense = 900.
        assertEquals(900.0, vm.netProfitToday.await { it == 900.0 }, 0.0)
        assertEquals(1200.0 + early, vm.monthToDateIncome.await { it == 1200.0 + early }, 0.0)
        assertEquals(400.0, vm.totalExpenseAllTime.value, 0.0)
    }

    @Test
    fun dailyTargetComesFromTheSettingsBucketsAndThePaceOfTheMonth() {
        // Daily expenses: 26000 / 26 + 31200 / (12 * 26) + 1000 + 4 * 75 = 2400; at 50 % the base target is 4800.
        ServiceStateUtil.saveDailyTargetInputs(context, 26000.0, 31200.0, 1000.0, 4.0)
        val a = vehicle(active = true)
        income(3000.0, now, a)
        // Far ahead of the month's pace, the target drops by the largest catch-up (half), except on day 1.
        if (day > 1) income(1_000_000.0, firstOfMonth, a)
        val vm = viewModel()

        // With the 50 % default investment share the target is 2400 / 0.5 = 4800; the catch-up
        // halves it to 2400 after day 1.
        val target = if (day > 1) 2400.0 else 4800.0
        val state = vm.dynamicDailyTargetState.await { it.todayIncome == 3000.0 && it.dynamicDailyTarget == target }
        assertEquals(2400.0, state.totalDailyRequiredExpenses, 1e-9)
        assertEquals(target, state.dynamicDailyTarget, 1e-9)
        // Progress is income over target, capped at 1: 3000 / 2400 caps to 1, and 3000 / 4800 =
        // 0.625.
        assertEquals((3000.0 / target).coerceAtMost(1.0).toFloat(), state.progressPercent, 1e-6f)
        // Surplus is income above the target, never below 0: 600 after day 1, and 0 on day 1.
        val surplus = (3000.0 - target).coerceAtLeast(0.0)
        assertEquals(surplus, vm.netTargetIncomeToday.await { it == surplus }, 1e-9)

        vm.updateBucketPercentages(40f, 30f, 30f, context)
        // The target is daily expenses over the investment share, so going from 50 % to 40 %
        // multiplies it by 0.5 / 0.4 = 1.25, that is target / 0.8: 4800 becomes 6000.
        val at40 = vm.dynamicDailyTargetState.await { Math.abs(it.dynamicDailyTarget - target / 0.8) < 1e-6 }
        assertEquals(target / 0.8, at40.dynamicDailyTarget, 1e-6)
    }

    @Test
    fun longDropFareForBothTripTypes() {
        vehicle(active = true, efficiency = 37.0) // 370 / 37 = 10 of fuel a km; base 110, 90 a km, 300 an hour
        val vm = viewModel()
        vm.setLongDropDistance(10.0)

        // One way: 110 + 9 * 90 = 920 fare, 100 fuel, 100 missed return, 100 wear, plus 30 % of the missed return.
        val oneWay = vm.longDropFareResult.await { it.suggestedMinimumFare == 1150.0 }
        assertEquals(TripType.ONE_WAY_EMPTY_RETURN, oneWay.tripType)
        assertEquals(920.0, oneWay.oneWayStandardFare, 1e-9)
        // One way counts the empty return: 10 km out and 10 km back.
        assertEquals(20.0, oneWay.totalDistanceKm, 0.0)
        assertEquals(1150.0, oneWay.suggestedMinimumFare, 1e-9)

        vm.setTripType(TripType.TWO_WAY_ROUND_TRIP)
        vm.waitingHours = 1.5
        // 2270 = 1820 distance fare + 450 waiting; the 200 of fuel (20 km at 10 a km) is reported
        // alongside.
        val round = vm.longDropFareResult.await { it.suggestedMinimumFare == 2270.0 }
        // The round trip bills 20 km: 110 for the first km and 19 more at 90.
        assertEquals(110.0 + 19 * 90.0, round.twoWayDistanceFare, 1e-9)
        assertEquals(450.0, round.waitingFare, 0.0)
        assertEquals(200.0, round.totalFuelCost, 1e-9)
        assertEquals(2270.0, round.suggestedMinimumFare, 1e-9)
    }

    @Test
    fun reminderCountAddsUpcomingHiresExpiringDocumentsAndServicesDue() {
        val a = vehicle(active = true, mileage = 2850.0) // oil due at 3000 counts from 2800
        runBlocking {
            val hires = db.scheduledHireDao()
            hires.insertScheduledHire(ScheduledHire(title = "past", timestampInMillis = now - 3_600_000L))
            hires.insertScheduledHire(ScheduledHire(title = "soon", timestampInMillis = now + 7_200_000L))
            hires.insertScheduledHire(ScheduledHire(title = "later", timestampInMillis = now + 3 * 86_400_000L))
            val docs = db.vehicleDocumentDao()
            docs.insertDocument(VehicleDocument(vehicleId = a, title = "Insurance", documentNumber = "1", expiryDate = now + 3 * 86_400_000L))
            docs.insertDocument(VehicleDocument(vehicleId = a, title = "Licence", documentNumber = "2", expiryDate = now + 30 * 86_400_000L))
        }
        val vm = viewModel()

        assertEquals(4, vm.reminderCount.await { it == 4 })
        // The earliest upcoming hire, not the one already past.
        assertEquals("soon", vm.nextScheduledHire.await { it != null }!!.scheduledHire.title)
        // Only the insurance, 3 days out, is expiring; the licence, 30 days out, is not.
        assertEquals(listOf("Insurance"), vm.expiringDocuments.value.map { it.title })
    }

    @Test
    fun recentTransactionsMergeIncomesAndExpensesOfTheActiveVehicle() {
        val a = vehicle(active = true)
        val b = vehicle(active = false)
        income(100.0, now - 3000, a)
        expense(30.0, now - 1000, a)
        income(200.0, now - 2000, b)
        income(50.0, now - 4000, 0)
        val vm = viewModel()

        // Newest first: the expense at now − 1000, a's income at now − 3000, then the vehicle-0
        // income at now − 4000; b's 200 is absent.
        val expected = listOf(false to 30.0, true to 100.0, true to 50.0)
        val forA = vm.recentTransactions.await { list -> list.map { it.isIncome to it.amount } == expected }
        assertEquals(expected, forA.map { it.isIncome to it.amount })
        // Keys are the kind plus the row id, so expense 1 and income 1 stay distinct; income 3 is
        // the vehicle-0 row, the third income inserted.
        assertEquals(listOf("expense_1", "income_1", "income_3"), forA.map { it.uniqueKey })

        vm.setActiveVehicle(b)
        val forB = vm.recentTransactions.await { list -> list.map { it.amount } == listOf(200.0, 50.0) }
        // For b the list holds its own 200 and the shared vehicle-0 50, newest first.
        assertEquals(listOf(200.0, 50.0), forB.map { it.amount })
    }

    @Test
    fun bucketBalancesShareIncomeAndPayExpensesFromInvestment() {
        val a = vehicle(active = true)
        income(1000.0, now, a)
        expense(300.0, now, a)
        val vm = viewModel()

        val shares = { b: BucketBalances -> listOf(b.investmentBalance, b.savingBalance, b.personalBalance) }
        // The defaults of 50 / 20 / 30 split the 1000 into 500, 200 and 300, and the 300 expense
        // comes out of investment: 200, 200, 300.
        assertEquals(listOf(200.0, 200.0, 300.0), shares(vm.bucketBalances.await { shares(it) == listOf(200.0, 200.0, 300.0) }))

        vm.updateBucketPercentages(40f, 30f, 30f, context)
        // At 40 / 30 / 30: 400 − 300 = 100, then 300 and 300.
        assertEquals(listOf(100.0, 300.0, 300.0), shares(vm.bucketBalances.await { shares(it) == listOf(100.0, 300.0, 300.0) }))
        // The new split is also persisted through ServiceStateUtil.
        assertEquals(Triple(40f, 30f, 30f), ServiceStateUtil.getBucketPercentages(context))
    }
}
