package com.welberen.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.dao.CreditRideDao
import com.welberen.data.local.dao.CustomerDao
import com.welberen.data.local.dao.DriverDao
import com.welberen.data.local.dao.ExpenseDao
import com.welberen.data.local.dao.IncomeDao
import com.welberen.data.local.dao.ScheduledHireDao
import com.welberen.data.local.dao.TripDao
import com.welberen.data.local.dao.VehicleDao
import com.welberen.data.local.dao.VehicleDocumentDao
import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.MaintenanceLog
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import com.welberen.util.ServiceStateUtil
import java.util.Calendar
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The app's state and actions. Every list is read from [getDb] (the current database, so a
 * restored one is read) or else from the DAOs given here, and is reloaded whenever the refresh
 * trigger changes. Figures follow the active vehicle; entries with vehicleId 0 count for every
 * vehicle.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(
    val incomeDao: IncomeDao,
    val expenseDao: ExpenseDao,
    val customerDao: CustomerDao,
    val tripDao: TripDao,
    val vehicleDocumentDao: VehicleDocumentDao? = null,
    val driverDao: DriverDao? = null,
    val vehicleDao: VehicleDao? = null,
    val creditRideDao: CreditRideDao? = null,
    val scheduledHireDao: ScheduledHireDao? = null,
    private val appContext: Context? = null
) : ViewModel() {

    /** The database the DAOs come from; null without a context. */
    fun getDb(): AppDatabase? = appContext?.let { AppDatabase.getDatabase(it) }

    private val refreshTrigger = MutableStateFlow(0)

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** Runs a loader written against FlowCollector<Any?> on each refresh; it emits only T. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> load(initial: T, loader: suspend FlowCollector<Any?>.(Int) -> Unit): StateFlow<T> =
        (refreshTrigger.flatMapLatest { value -> flow<Any?> { loader(value) } } as Flow<T>).state(initial)

    // Loaded lists
    val driver: StateFlow<Driver?> = load(null) { driverFlatMapLatest(this@MainViewModel, it) }
    val vehicles: StateFlow<List<Vehicle>> = load(emptyList()) { vehicleFlatMapLatest(this@MainViewModel, it) }
    val activeVehicle: StateFlow<Vehicle?> = load(null) { activeVehicleFlatMapLatest(this@MainViewModel, it) }
    val trips: StateFlow<List<Trip>> = refreshTrigger.flatMapLatest { emitTrips(it) }.state(emptyList())
    val customers: StateFlow<List<Customer>> = refreshTrigger.flatMapLatest { emitCustomers(it) }.state(emptyList())
    val creditRides: StateFlow<List<CreditRide>> = refreshTrigger.flatMapLatest { emitCreditRides(it) }.state(emptyList())
    val unsettledCreditRides: StateFlow<List<CreditRide>> = load(emptyList()) { loadUnsettledCreditRides(this@MainViewModel, it) }
    val maintenanceLogs: StateFlow<List<MaintenanceLog>> = refreshTrigger.flatMapLatest { emitMaintenanceLogs(it) }.state(emptyList())
    val vehicleDocuments: StateFlow<List<VehicleDocument>> = load(emptyList()) { loadAllVehicleDocuments(this@MainViewModel, it) }
    val allIncomesFlow: StateFlow<List<Income>> = load(emptyList()) { loadAllIncomes(this@MainViewModel, it) }
    val allExpensesFlow: StateFlow<List<Expense>> = load(emptyList()) { loadAllExpenses(this@MainViewModel, it) }
    val scheduledHires: StateFlow<List<ScheduledHire>> = load(emptyList()) { loadScheduledHires(this@MainViewModel, it) }
    val scheduledHiresWithCustomer: StateFlow<List<ScheduledHireWithCustomer>> =
        load(emptyList()) { loadScheduledHiresWithCustomer(this@MainViewModel, it) }
    val upcomingHiresWithCustomer: StateFlow<List<ScheduledHireWithCustomer>> =
        load(emptyList()) { loadUpcomingHiresWithCustomer(this@MainViewModel, it) }

    // Clients: the amount still due on unsettled credit rides
    val totalExpectedIncome: StateFlow<Double> = CreditSumFlow(unsettledCreditRides).state(0.0)

    // Reminders
    val expiringDocuments: StateFlow<List<VehicleDocument>> = ExpiringDocumentsFlow(vehicleDocuments).state(emptyList())
    val nextScheduledHire: StateFlow<ScheduledHireWithCustomer?> = NextScheduledHireFlow(upcomingHiresWithCustomer).state(null)
    val reminderCount: StateFlow<Int> =
        combine(upcomingHiresWithCustomer, expiringDocuments, activeVehicle, ::reminderCount).state(0)

    // Ledger of the active vehicle, newest first
    val recentTransactions: StateFlow<List<TransactionItem>> = TransactionItemFlow(
        combine(allIncomesFlow, allExpensesFlow, activeVehicle) { i, e, v -> Triple(i, e, v?.id) }, this
    ).state(emptyList())
    private val todayTransactions: Flow<List<TransactionItem>> =
        flow { recentTransactions.collect(SameDayTransactionCollector<Any?>(this, this@MainViewModel)) }

    // Today and this month
    val todayIncome: StateFlow<Double> =
        todayTransactions.map { list -> list.filter { it.isIncome }.sumOf { it.amount } }.state(0.0)
    val todayExpenses: StateFlow<Double> =
        todayTransactions.map { list -> list.filter { !it.isIncome }.sumOf { it.amount } }.state(0.0)
    val netProfitToday: StateFlow<Double> =
        combine(todayIncome, todayExpenses) { i, e -> NetProfitTodayCalculator()(i, e) }.state(0.0)
    val monthToDateIncome: StateFlow<Double> =
        combine(allIncomesFlow, activeVehicle) { i, v -> MonthToDateIncomeCalculator()(i, v?.id) }.state(0.0)

    /** Distance of today's trips of the active vehicle, each returned empty. */
    val emptyReturnLossToday: StateFlow<Double> = combine(trips, activeVehicle) { list, v ->
        val now = System.currentTimeMillis()
        val km = list.filter { isSameDay(it.date, now) && (v == null || it.vehicleId == v.id || it.vehicleId == 0L) }
            .sumOf { it.distanceKm }
        EmptyReturnLossTodayCalculator()(km, v)
    }.state(0.0)

    // All time
    val totalIncomeAllTime: StateFlow<Double> =
        combine(allIncomesFlow, activeVehicle) { i, v -> totalIncomeForVehicle(i, v?.id) }.state(0.0)
    val totalExpenseAllTime: StateFlow<Double> =
        combine(allExpensesFlow, activeVehicle) { e, v -> totalExpenseForVehicle(e, v?.id) }.state(0.0)
    val netProfitAllTime: StateFlow<Double> =
        combine(totalIncomeAllTime, totalExpenseAllTime) { i, e -> NetProfitAllTimeCalculator()(i, e) }.state(0.0)

    // Smart buckets: income is shared out by the percentages; expenses are paid from the investment bucket.
    private val bucketPercentages = MutableStateFlow(
        appContext?.let { ServiceStateUtil.getBucketPercentages(it) }
            ?.let { (inv, sav, per) -> BucketPercentages(inv, sav, per) } ?: BucketPercentages()
    )
    val bucketBalances: StateFlow<BucketBalances> =
        combine(totalIncomeAllTime, totalExpenseAllTime, bucketPercentages) { income, expense, p ->
            BucketBalances(
                investmentBalance = income * p.investmentPercent / 100.0 - expense,
                savingBalance = income * p.savingPercent / 100.0,
                personalBalance = income * p.personalPercent / 100.0,
                investmentPercent = p.investmentPercent,
                savingPercent = p.savingPercent,
                personalPercent = p.personalPercent
            )
        }.state(BucketBalances())

    fun updateBucketPercentages(inv: Float, sav: Float, per: Float, context: Context) {
        ServiceStateUtil.saveBucketPercentages(context, inv, sav, per)
        bucketPercentages.value = BucketPercentages(inv, sav, per)
    }

    // Daily target: the settings' target inputs are read on each update
    private fun targetRates(): FixedAndVariableRates = appContext?.let {
        dynamicDailyTargetState(
            ServiceStateUtil.getMonthlyLeasing(it),
            ServiceStateUtil.getYearlyInsurance(it),
            ServiceStateUtil.getDailyFuelBuffer(it),
            ServiceStateUtil.getWearAndTearRate(it)
        )
    } ?: dynamicDailyTargetState(15000.0, 18000.0, 1200.0, 8.0)

    val dynamicDailyTargetState: StateFlow<DynamicDailyTargetState> =
        combine(todayIncome, monthToDateIncome, activeVehicle, bucketPercentages) { today, month, v, p ->
            DynamicDailyTargetStateCalculator()(targetRates(), p, today, month, v)
        }.state(DynamicDailyTargetState())

    /** Today's income above the daily target, 0 below it. */
    val netTargetIncomeToday: StateFlow<Double> = combine(todayIncome, dynamicDailyTargetState) { i, t ->
        NetTargetIncomeTodayCalculator()(i, t.dynamicDailyTarget)
    }.state(0.0)

    // Receipt header
    val billingHeaderDetails: StateFlow<BillingHeaderDetails> =
        combine(driver, activeVehicle, ::billingHeaderDetails).state(BillingHeaderDetails())

    // Long-drop fare estimator (the vehicle is the active one)
    private val tripType = MutableStateFlow(TripType.ONE_WAY_EMPTY_RETURN)
    private val longDropDistanceKm = MutableStateFlow(0.0)
    private val waitingHoursState = MutableStateFlow(0.0)

    /** Waiting time of a round trip, in hours. */
    var waitingHours: Double
        get() = waitingHoursState.value
        set(value) {
            waitingHoursState.value = value
        }

    val longDropFareResult: StateFlow<LongDropFareResult> =
        combine(longDropDistanceKm, tripType, waitingHoursState, activeVehicle) { d, t, w, v ->
            LongDropFareResultCalculator()(d, t, w, v)
        }.state(LongDropFareResult(TripType.ONE_WAY_EMPTY_RETURN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))

    fun setTripType(type: TripType) {
        tripType.value = type
    }

    fun setLongDropDistance(km: Double) {
        longDropDistanceKm.value = km
    }

    // Actions
    fun setActiveVehicle(id: Long) {
        viewModelScope.launch { (getDb()?.vehicleDao() ?: vehicleDao)?.setActiveVehicle(id) }
    }

    /** Saves an income dated now for the active vehicle (0 without one). */
    fun addIncome(amount: Double, note: String) {
        viewModelScope.launch {
            (getDb()?.incomeDao() ?: incomeDao).insertIncome(
                Income(amount = amount, date = System.currentTimeMillis(), source = note, vehicleId = activeVehicle.value?.id ?: 0L)
            )
        }
    }

    /** Updates the driver's name, phone and photo path, creating the profile when there is none. */
    fun updateDriverProfile(name: String, phone: String, path: String) {
        viewModelScope.launch {
            val dao = getDb()?.driverDao() ?: driverDao ?: return@launch
            val current = driver.value
            if (current == null) {
                dao.insertDriver(Driver(name = name, phone = phone, profileImageUri = path))
            } else {
                dao.updateDriver(current.copy(name = name, phone = phone, profileImageUri = path))
            }
        }
    }

    /** True when both instants fall on the same calendar day in the default time zone. */
    fun isSameDay(first: Long, second: Long): Boolean {
        val a = Calendar.getInstance().apply { timeInMillis = first }
        val b = Calendar.getInstance().apply { timeInMillis = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
