/*
 * Holds the app's screens' state as StateFlows built from Room DAOs, and carries out their actions
 * by launching DAO writes in viewModelScope. Every loaded list hangs off refreshTrigger through
 * flatMapLatest, so bumping it with refresh() drops the old queries and re-reads from whatever
 * getDb() returns at that moment. Derived figures are combine chains over those lists plus small
 * MutableStateFlows for settings and form inputs (bucket percentages, wallet filter, fare inputs),
 * so they recompute when any input changes. Writes never touch the flows directly; the UI sees a
 * change only when a DAO query re-emits or refresh() runs.
 */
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
import com.welberen.data.local.entity.Transaction
import com.welberen.data.local.entity.TransactionCategory
import com.welberen.data.local.entity.TransactionType
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import com.welberen.util.HireReminderScheduler
import com.welberen.util.ServiceStateUtil
import java.util.Calendar
import kotlin.math.roundToLong
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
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

    /**
     * Its only job is to be a changing key: each new value restarts every loader below. The
     * starting value is 0, and refresh() moves it on by one each call.
     */
    private val refreshTrigger = MutableStateFlow(0)

    /**
     * Eagerly starts collecting in viewModelScope as soon as the property is built, so values are
     * ready before any screen subscribes; initial is shown until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** Runs a loader written against FlowCollector<Any?> on each refresh; it emits only T. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> load(initial: T, loader: suspend FlowCollector<Any?>.(Int) -> Unit): StateFlow<T> =
        (refreshTrigger.flatMapLatest { value -> flow<Any?> { loader(value) } } as Flow<T>).state(initial)

    // Loaded lists
    val driver: StateFlow<Driver?> = load(null) { driverFlatMapLatest(this@MainViewModel, it) }
    /**
     * The vehicle list, re-read on every refresh like the other load-based lists.
     */
    val vehicles: StateFlow<List<Vehicle>> = load(emptyList()) { vehicleFlatMapLatest(this@MainViewModel, it) }
    /**
     * Used by most derived figures below as the vehicle filter; while it is null those figures
     * cover every vehicle.
     */
    val activeVehicle: StateFlow<Vehicle?> = load(null) { activeVehicleFlatMapLatest(this@MainViewModel, it) }
    /**
     * Switches to a fresh emitTrips flow for each trigger value, cancelling the previous one.
     */
    val trips: StateFlow<List<Trip>> = refreshTrigger.flatMapLatest { emitTrips(it) }.state(emptyList())
    val customers: StateFlow<List<Customer>> = refreshTrigger.flatMapLatest { emitCustomers(it) }.state(emptyList())
    val creditRides: StateFlow<List<CreditRide>> = refreshTrigger.flatMapLatest { emitCreditRides(it) }.state(emptyList())
    /**
     * Feeds totalExpectedIncome below.
     */
    val unsettledCreditRides: StateFlow<List<CreditRide>> = load(emptyList()) { loadUnsettledCreditRides(this@MainViewModel, it) }
    val maintenanceLogs: StateFlow<List<MaintenanceLog>> = refreshTrigger.flatMapLatest { emitMaintenanceLogs(it) }.state(emptyList())
    /**
     * Feeds expiringDocuments below.
     */
    val vehicleDocuments: StateFlow<List<VehicleDocument>> = load(emptyList()) { loadAllVehicleDocuments(this@MainViewModel, it) }
    /**
     * The full income list across all vehicles; each figure below filters it by vehicle itself.
     */
    val allIncomesFlow: StateFlow<List<Income>> = load(emptyList()) { loadAllIncomes(this@MainViewModel, it) }
    val allExpensesFlow: StateFlow<List<Expense>> = load(emptyList()) { loadAllExpenses(this@MainViewModel, it) }
    /** Money moved out of a smart bucket (source: the TargetBucketType name); empty without a database. */
    val bucketTransfers: StateFlow<List<Transaction>> =
        load(emptyList()) { emitAll(getDb()?.transactionDao()?.getAllTransactions() ?: flowOf(emptyList())) }
    /**
     * Loaded on each refresh like the other lists.
     */
    val scheduledHires: StateFlow<List<ScheduledHire>> = load(emptyList()) { loadScheduledHires(this@MainViewModel, it) }
    /**
     * The same hires joined with their customer.
     */
    val scheduledHiresWithCustomer: StateFlow<List<ScheduledHireWithCustomer>> =
        load(emptyList()) { loadScheduledHiresWithCustomer(this@MainViewModel, it) }
    /**
     * Source of both nextScheduledHire and the reminder count.
     */
    val upcomingHiresWithCustomer: StateFlow<List<ScheduledHireWithCustomer>> =
        load(emptyList()) { loadUpcomingHiresWithCustomer(this@MainViewModel, it) }

    // Clients: the amount still due on unsettled credit rides
    val totalExpectedIncome: StateFlow<Double> = CreditSumFlow(unsettledCreditRides).state(0.0)

    // Reminders
    val expiringDocuments: StateFlow<List<VehicleDocument>> = ExpiringDocumentsFlow(vehicleDocuments).state(emptyList())
    /**
     * Derived only from the upcoming list, so it changes when that list re-emits.
     */
    val nextScheduledHire: StateFlow<ScheduledHireWithCustomer?> = NextScheduledHireFlow(upcomingHiresWithCustomer).state(null)
    /**
     * Recomputed whenever any of the three inputs emits; starts at 0.
     */
    val reminderCount: StateFlow<Int> =
        combine(upcomingHiresWithCustomer, expiringDocuments, activeVehicle, ::reminderCount).state(0)

    // Ledger of the active vehicle, newest first
    val recentTransactions: StateFlow<List<TransactionItem>> = TransactionItemFlow(
        combine(allIncomesFlow, allExpensesFlow, activeVehicle) { i, e, v -> Triple(i, e, v?.id) }, this
    ).state(emptyList())
    /**
     * A cold flow: todayIncome and todayExpenses each collect recentTransactions separately
     * through their own SameDayTransactionCollector, which receives this flow's collector and the
     * view model.
     */
    private val todayTransactions: Flow<List<TransactionItem>> =
        flow { recentTransactions.collect(SameDayTransactionCollector<Any?>(this, this@MainViewModel)) }

    // Today and this month
    val todayIncome: StateFlow<Double> =
        todayTransactions.map { list -> list.filter { it.isIncome }.sumOf { it.amount } }.state(0.0)
    /**
     * The same list split by the isIncome flag; items with it false count as expenses.
     */
    val todayExpenses: StateFlow<Double> =
        todayTransactions.map { list -> list.filter { !it.isIncome }.sumOf { it.amount } }.state(0.0)
    /**
     * Recomputed whenever either of today's totals changes.
     */
    val netProfitToday: StateFlow<Double> =
        combine(todayIncome, todayExpenses) { i, e -> NetProfitTodayCalculator()(i, e) }.state(0.0)
    /**
     * Built from the raw income list and the active vehicle id, not from today's ledger items.
     */
    val monthToDateIncome: StateFlow<Double> =
        combine(allIncomesFlow, activeVehicle) { i, v -> MonthToDateIncomeCalculator()(i, v?.id) }.state(0.0)

    /** Distance of today's trips of the active vehicle, each returned empty. */
    val emptyReturnLossToday: StateFlow<Double> = combine(trips, activeVehicle) { list, v ->
        val now = System.currentTimeMillis()
        // With no active vehicle every trip of today counts; otherwise only its own trips and
        // unassigned ones. For example, trips of 12 km and 8 km today for the active vehicle give
        // km = 20.0.
        val km = list.filter { isSameDay(it.date, now) && (v == null || it.vehicleId == v.id || it.vehicleId == 0L) }
            .sumOf { it.distanceKm }
        // The summed distance and the vehicle, possibly null, go to the calculator together.
        EmptyReturnLossTodayCalculator()(km, v)
    }.state(0.0)

    // All time
    val totalIncomeAllTime: StateFlow<Double> =
        combine(allIncomesFlow, activeVehicle) { i, v -> totalIncomeForVehicle(i, v?.id) }.state(0.0)
    /**
     * Same vehicle rule as the income total, on the expense list.
     */
    val totalExpenseAllTime: StateFlow<Double> =
        combine(allExpensesFlow, activeVehicle) { e, v -> totalExpenseForVehicle(e, v?.id) }.state(0.0)
    /**
     * Follows both all-time totals, so a change in either list updates it.
     */
    val netProfitAllTime: StateFlow<Double> =
        combine(totalIncomeAllTime, totalExpenseAllTime) { i, e -> NetProfitAllTimeCalculator()(i, e) }.state(0.0)

    // Smart buckets: income is shared out by the percentages; expenses are paid from the investment bucket.
    private val bucketPercentages = MutableStateFlow(
        appContext?.let { ServiceStateUtil.getBucketPercentages(it) }
            ?.let { (inv, sav, per) -> BucketPercentages(inv, sav, per) } ?: BucketPercentages()
    )
    /**
     * A vehicle switch replaces the inner combine; with no active vehicle the id is null and the
     * balances cover the whole fleet.
     */
    val bucketBalances: StateFlow<BucketBalances> = activeVehicle.flatMapLatest { bucketBalancesFor(it?.id) }.state(BucketBalances())

    /** The buckets of one vehicle: its entries and transfers and unassigned ones (all with a null id). */
    fun bucketBalancesFor(vehicleId: Long?): Flow<BucketBalances> =
        combine(allIncomesFlow, allExpensesFlow, bucketPercentages, bucketTransfers) { incomes, expenses, p, t ->
            val income = totalIncomeForVehicle(incomes, vehicleId)
            // Expenses come straight out of the investment share in the balances below.
            val expense = totalExpenseForVehicle(expenses, vehicleId)
            // Sums the transfers whose source equals the bucket's name, the same string
            // disburseFromBucket writes; a transfer for vehicle 0 counts toward every vehicle.
            fun out(b: TargetBucketType) =
                t.filter { it.source == b.name && (vehicleId == null || it.vehicleId == vehicleId || it.vehicleId == 0L) }.sumOf { it.amount }
            // Example: income 10000 at 50/30/20 percent, expenses 2000, maintenance out 500,
            // savings out 1000 give investment 5000 - 2000 - 500 = 2500, saving 3000, cash on hand
            // 2000, vaulted 1000, personal 2000.
            BucketBalances(
                investmentBalance = income * p.investmentPercent / 100.0 - expense - out(TargetBucketType.MAINTENANCE),
                savingBalance = income * p.savingPercent / 100.0,
                cashSavingsOnHand = income * p.savingPercent / 100.0 - out(TargetBucketType.SAVINGS),
                bankVaultedSavings = out(TargetBucketType.SAVINGS),
                personalBalance = income * p.personalPercent / 100.0 - out(TargetBucketType.PERSONAL),
                investmentPercent = p.investmentPercent,
                savingPercent = p.savingPercent,
                personalPercent = p.personalPercent
            )
        }

    /**
     * Saved through ServiceStateUtil so the initializer of bucketPercentages reads the same values
     * when a later instance is built.
     */
    fun updateBucketPercentages(inv: Float, sav: Float, per: Float, context: Context) {
        ServiceStateUtil.saveBucketPercentages(context, inv, sav, per)
        // Setting the flow makes bucketBalances and dynamicDailyTargetState recompute at once.
        bucketPercentages.value = BucketPercentages(inv, sav, per)
    }

    // Daily target: the settings' target inputs are read on each update
    private fun targetRates(): FixedAndVariableRates = appContext?.let {
        // The four settings are read afresh on every call, so new inputs take effect the next time
        // the daily target recomputes.
        fixedAndVariableRates(
            ServiceStateUtil.getMonthlyLeasing(it),
            ServiceStateUtil.getYearlyInsurance(it),
            ServiceStateUtil.getDailyFuelBuffer(it),
            ServiceStateUtil.getWearAndTearRate(it)
        )
    } ?: fixedAndVariableRates(15000.0, 18000.0, 1200.0, 8.0)

    /**
     * refreshTrigger is one of the inputs so that refresh() recomputes the target with newly saved
     * settings even when no income has changed; its value is ignored.
     */
    val dynamicDailyTargetState: StateFlow<DynamicDailyTargetState> =
        combine(todayIncome, monthToDateIncome, activeVehicle, bucketPercentages, refreshTrigger) { today, month, v, p, _ ->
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
    /**
     * Distance input of the estimator, set through setLongDropDistance.
     */
    private val longDropDistanceKm = MutableStateFlow(0.0)
    /**
     * Backing flow of waitingHours, so writes to the property reach the combine below.
     */
    private val waitingHoursState = MutableStateFlow(0.0)

    /** Waiting time of a round trip, in hours. */
    var waitingHours: Double
        get() = waitingHoursState.value
        set(value) {
            // Each assignment makes longDropFareResult recompute.
            waitingHoursState.value = value
        }

    /**
     * Recomputes on any change of distance, trip type, waiting time or active vehicle; until then
     * the all-zero result is shown.
     */
    val longDropFareResult: StateFlow<LongDropFareResult> =
        combine(longDropDistanceKm, tripType, waitingHoursState, activeVehicle) { d, t, w, v ->
            LongDropFareResultCalculator()(d, t, w, v)
        }.state(LongDropFareResult(TripType.ONE_WAY_EMPTY_RETURN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))

    /**
     * Changing the trip type recomputes the fare estimate.
     */
    fun setTripType(type: TripType) {
        tripType.value = type
    }

    /**
     * Changing the distance recomputes the fare estimate.
     */
    fun setLongDropDistance(km: Double) {
        longDropDistanceKm.value = km
    }

    // Actions
    fun setActiveVehicle(id: Long) {
        // Prefers the current database's DAO and falls back to the constructor one; with neither,
        // nothing is written.
        viewModelScope.launch { (getDb()?.vehicleDao() ?: vehicleDao)?.setActiveVehicle(id) }
    }

    /** Saves an income dated now for the active vehicle (0 without one). */
    fun addIncome(amount: Double, note: String) {
        // activeVehicle.value is read when the coroutine runs, and 0L is stored when there is
        // none, which counts for every vehicle.
        viewModelScope.launch {
            (getDb()?.incomeDao() ?: incomeDao).insertIncome(
                Income(amount = amount, date = System.currentTimeMillis(), source = note, vehicleId = activeVehicle.value?.id ?: 0L)
            )
        }
    }

    /** Saves an expense dated now; category is a TransactionCategory's displayName, vehicleId 0 for none. */
    fun addExpense(amount: Double, category: String, vehicleId: Long) {
        // Unlike addIncome, the vehicle is chosen by the caller.
        viewModelScope.launch {
            (getDb()?.expenseDao() ?: expenseDao).insertExpense(
                Expense(amount = amount, date = System.currentTimeMillis(), category = category, vehicleId = vehicleId)
            )
        }
    }

    /** Updates the driver's name, phone and photo path, creating the profile when there is none. */
    fun updateDriverProfile(name: String, phone: String, path: String) {
        viewModelScope.launch {
            // Without any driver DAO the update is dropped.
            val dao = getDb()?.driverDao() ?: driverDao ?: return@launch
            // Whether to insert or update depends on the profile loaded so far.
            val current = driver.value
            if (current == null) {
                // A new profile gets only the three given fields.
                dao.insertDriver(Driver(name = name, phone = phone, profileImageUri = path))
            } else {
                // copy keeps the id and the other fields of the loaded profile.
                dao.updateDriver(current.copy(name = name, phone = phone, profileImageUri = path))
            }
        }
    }

    // Wallet: the ledger and its totals follow the wallet's vehicle filter (null: the whole fleet)
    private val walletVehicleFilter = MutableStateFlow<Long?>(null)
    /**
     * Read-only view of the filter for the UI.
     */
    val selectedVehicleFilterId: StateFlow<Long?> = walletVehicleFilter

    /**
     * null selects the whole fleet; a new value updates the wallet ledger and its three totals.
     */
    fun setVehicleFilter(vehicleId: Long?) {
        walletVehicleFilter.value = vehicleId
    }

    /** Incomes, expenses and bucket transfers of the filtered vehicle (and unassigned ones), newest first. */
    val walletTransactions: StateFlow<List<TransactionItem>> =
        combine(allIncomesFlow, allExpensesFlow, bucketTransfers, walletVehicleFilter) { i, e, t, id ->
            (recentTransactions(i, e, id) + t.filter { id == null || it.vehicleId == id || it.vehicleId == 0L }.map {
                // Transfers show their note, or the category's display name when the note is
                // blank, and are marked isTransfer so deleteTransaction sends them to the
                // transaction table.
                TransactionItem(it.id, it.amount, it.date, it.note.ifBlank { it.category.displayName }, false, it.vehicleId, isTransfer = true)
            }).sortedByDescending { it.date }
        }.state(emptyList())
    /**
     * Wallet totals use walletVehicleFilter, not the active vehicle; bucket transfers are not
     * counted here.
     */
    val walletIncomeAllTime: StateFlow<Double> = combine(allIncomesFlow, walletVehicleFilter, ::totalIncomeForVehicle).state(0.0)
    /**
     * Same filter, on expenses.
     */
    val walletExpenseAllTime: StateFlow<Double> = combine(allExpensesFlow, walletVehicleFilter, ::totalExpenseForVehicle).state(0.0)
    /**
     * Follows both wallet totals.
     */
    val walletNetProfitAllTime: StateFlow<Double> =
        combine(walletIncomeAllTime, walletExpenseAllTime) { i, e -> NetProfitAllTimeCalculator()(i, e) }.state(0.0)

    /**
     * Each item is deleted by id from the table its flags point to.
     */
    fun deleteTransaction(item: TransactionItem) {
        // The DAO call runs in viewModelScope, not on the caller.
        viewModelScope.launch {
            // Read once, so all branches act on the same database instance.
            val db = getDb()
            when {
                // Checked first: transfer items carry isIncome false and would otherwise reach the
                // expense branch with an id from another table.
                item.isTransfer -> db?.transactionDao()?.deleteTransactionById(item.id)
                // Income deletions fall back to the constructor DAO when there is no database.
                item.isIncome -> (db?.incomeDao() ?: incomeDao).deleteIncomeById(item.id)
                else -> (db?.expenseDao() ?: expenseDao).deleteExpenseById(item.id)
            }
        }
    }

    /** Records money leaving a bucket (a bank deposit for SAVINGS) for a vehicle, 0 for none, dated now. */
    fun disburseFromBucket(bucket: TargetBucketType, amount: Double, vehicleId: Long, note: String) {
        // Maps each bucket to the category the transfer is stored under; the when is exhaustive,
        // so a new bucket type must be added here.
        val category = when (bucket) {
            TargetBucketType.MAINTENANCE -> TransactionCategory.SERVICE
            TargetBucketType.SAVINGS -> TransactionCategory.OTHER
            TargetBucketType.PERSONAL -> TransactionCategory.PERSONAL
        }
        viewModelScope.launch {
            // Written only when a database is available; source = bucket.name is what
            // bucketBalancesFor matches to subtract the amount from that bucket.
            getDb()?.transactionDao()?.insertTransaction(
                Transaction(
                    amount = amount, type = TransactionType.EXPENSE, category = category, date = System.currentTimeMillis(),
                    source = bucket.name, note = note, vehicleId = vehicleId
                )
            )
        }
    }

    // Garage: vehicles, documents, driver profile, maintenance
    fun vehicleStatusAction(vehicle: Vehicle): () -> Unit = SetActiveVehicleAction(this, vehicle)

    /** Adds a vehicle (id 0) or updates it; an active vehicle becomes the only active one. */
    fun saveVehicle(vehicle: Vehicle) {
        // Insert or update runs in viewModelScope; the lists update when the DAO's queries
        // re-emit.
        viewModelScope.launch {
            // Without any vehicle DAO the save is dropped.
            val dao = getDb()?.vehicleDao() ?: vehicleDao ?: return@launch
            // id 0 marks a vehicle not yet stored.
            if (vehicle.id == 0L) {
                // A new vehicle is inserted as given, with no setActiveVehicle call.
                dao.insertVehicle(vehicle)
            } else {
                // The updated row is written before it is made active.
                dao.updateVehicle(vehicle)
                // setActiveVehicle is called only for a vehicle flagged active, so updating an
                // inactive one leaves the current active vehicle alone.
                if (vehicle.isActive) dao.setActiveVehicle(vehicle.id)
            }
        }
    }

    /**
     * Does nothing when neither DAO is available.
     */
    fun deleteVehicle(vehicle: Vehicle) {
        viewModelScope.launch { (getDb()?.vehicleDao() ?: vehicleDao)?.deleteVehicle(vehicle) }
    }

    /** Adds a document (id 0) or updates it, and schedules its reminder 7 days before expiry. */
    fun saveVehicleDocument(document: VehicleDocument) {
        // The write and the reminder scheduling share one coroutine, so the reminder follows the
        // save.
        viewModelScope.launch {
            // Without any document DAO neither the save nor the reminder happens.
            val dao = getDb()?.vehicleDocumentDao() ?: vehicleDocumentDao ?: return@launch
            // For a new document the id returned by the insert is copied in, so the reminder is
            // keyed by the stored id that deleteVehicleDocument later cancels.
            val saved = if (document.id == 0L) document.copy(id = dao.insertDocument(document)) else document.also { dao.updateDocument(it) }
            // Scheduling needs the application context; without it only the row is saved.
            appContext?.let { com.welberen.worker.DocumentReminderScheduler.scheduleDocumentReminder(it, saved) }
        }
    }

    /**
     * Removes the row and its reminder together.
     */
    fun deleteVehicleDocument(document: VehicleDocument) {
        // Deletion and cancelling share one coroutine.
        viewModelScope.launch {
            (getDb()?.vehicleDocumentDao() ?: vehicleDocumentDao)?.deleteDocument(document)
            // Cancelled by document.id even when no DAO was available to delete the row.
            appContext?.let { com.welberen.worker.DocumentReminderScheduler.cancelDocumentReminder(it, document.id) }
        }
    }

    /** Stores the driver profile (a new one when id is 0) and schedules the licence reminder. */
    fun saveDriver(driver: Driver) {
        // The licence reminder is scheduled on every save, new or updated.
        viewModelScope.launch {
            // Without any driver DAO nothing is stored or scheduled.
            val dao = getDb()?.driverDao() ?: driverDao ?: return@launch
            // id 0 marks a new profile.
            if (driver.id == 0L) dao.insertDriver(driver) else dao.updateDriver(driver)
            // Scheduling needs the application context.
            appContext?.let {
                // Uses the licence fields of the driver passed in, not the stored row.
                com.welberen.worker.DocumentReminderScheduler.scheduleDriverLicenseReminder(it, driver.licenseNumber, driver.licenseExpiryDate)
            }
        }
    }

    /** Marks a service done at the current odometer: its next mileage moves on by the interval, and it is logged. */
    fun resetService(vehicle: Vehicle, reset: PendingServiceReset) {
        // The mileage update and the log entry run in one coroutine.
        viewModelScope.launch {
            // Without any vehicle DAO nothing is reset or logged.
            val dao = getDb()?.vehicleDao() ?: vehicleDao ?: return@launch
            // Prefers the stored vehicle's mileage, falling back to the passed object when it is
            // not found.
            val odometer = (dao.getVehicleById(vehicle.id) ?: vehicle).currentMileageKm
            // Example: odometer 42000 and interval 5000 give next = 47000.
            val next = odometer + reset.defaultIntervalKm
            // Each service type resets its own next-due mileage column; the when is exhaustive
            // over ServiceType.
            when (reset.serviceType) {
                ServiceType.OIL -> dao.resetOilChangeMileage(vehicle.id, next)
                ServiceType.FULL_SERVICE -> dao.resetFullServiceMileage(vehicle.id, next)
                ServiceType.TYRE -> dao.resetTyreChangeMileage(vehicle.id, next)
                ServiceType.TYRE_ROTATION -> dao.resetTyreRotationMileage(vehicle.id, next)
            }
            // The log is written only when a database is available, and records both the odometer
            // and the new due mileage.
            getDb()?.maintenanceLogDao()?.insertLog(
                MaintenanceLog(
                    vehicleId = vehicle.id, serviceTitle = reset.title, serviceEmoji = reset.emoji, odometerKm = odometer,
                    nextDueKm = next, serviceType = reset.serviceType.name
                )
            )
        }
    }

    // Clients (CRM): customers and their credit rides
    fun addCustomer(name: String, phone: String) {
        // Falls back to the constructor DAO, which is never null.
        viewModelScope.launch { (getDb()?.customerDao() ?: customerDao).insertCustomer(Customer(name = name, phone = phone)) }
    }

    /**
     * Writes the whole customer row.
     */
    fun updateCustomer(customer: Customer) {
        viewModelScope.launch { (getDb()?.customerDao() ?: customerDao).updateCustomer(customer) }
    }

    /**
     * Removes the customer row.
     */
    fun deleteCustomer(customer: Customer) {
        viewModelScope.launch { (getDb()?.customerDao() ?: customerDao).deleteCustomer(customer) }
    }

    /**
     * Only the client id, amount and service type are set here.
     */
    fun addCreditRide(clientId: Long, amount: Double, serviceType: String) {
        viewModelScope.launch {
            (getDb()?.creditRideDao() ?: creditRideDao)?.insertCreditRide(
                CreditRide(clientId = clientId, amount = amount, serviceType = serviceType)
            )
        }
    }

    /**
     * Does nothing when neither DAO is available.
     */
    fun deleteCreditRide(ride: CreditRide) {
        viewModelScope.launch { (getDb()?.creditRideDao() ?: creditRideDao)?.deleteCreditRide(ride) }
    }

    /** Marks every open credit ride of the client as settled. */
    fun settleClientRides(clientId: Long) {
        // Does nothing when neither DAO is available.
        viewModelScope.launch { (getDb()?.creditRideDao() ?: creditRideDao)?.markClientRidesAsSettled(clientId) }
    }

    // Hire planner
    /** Saves the estimate as a trip of the active vehicle, dated now. */
    fun saveLongDropTrip(result: LongDropFareResult) {
        // One timestamp is used for the date, start and end, so the trip has zero duration.
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            (getDb()?.tripDao() ?: tripDao).insertTrip(
                Trip(
                    amount = result.suggestedMinimumFare, date = now, vehicleId = activeVehicle.value?.id ?: 0L,
                    distanceKm = result.distanceKm, waitingDurationSeconds = (result.waitingHours * 3600).roundToLong(),
                    distanceFare = result.oneWayStandardFare + result.twoWayDistanceFare, waitingFare = result.waitingFare,
                    startTime = now, endTime = now, driverName = driver.value?.name ?: "",
                    vehicleNumber = activeVehicle.value?.vehicleNumber ?: ""
                )
            )
        }
    }

    /** Inserts a new hire (id 0) or updates one, then sets its reminders afresh. */
    fun saveScheduledHire(hire: ScheduledHire, context: Context) {
        // The save and the alarm changes share one coroutine.
        viewModelScope.launch {
            val dao = getDb()?.scheduledHireDao() ?: scheduledHireDao ?: return@launch
            // A new hire gets its generated id before alarms are set, since they are keyed by it.
            val saved = if (hire.id == 0L) hire.copy(id = dao.insertScheduledHire(hire)) else hire.also { dao.updateScheduledHire(it) }
            // Cancelling first removes alarms left from an earlier version of the hire before the
            // new ones are set.
            HireReminderScheduler.cancelHireAlarms(context, saved.id)
            // Schedules with the saved copy, which carries the real id.
            HireReminderScheduler.scheduleHireAlarms(context, saved)
        }
    }

    /** Deletes a hire and cancels its reminders. */
    fun deleteScheduledHire(hire: ScheduledHire, context: Context) {
        // Deletion and cancelling share one coroutine.
        viewModelScope.launch {
            (getDb()?.scheduledHireDao() ?: scheduledHireDao)?.deleteScheduledHire(hire)
            // Alarms are cancelled even when no DAO was available to delete the row.
            HireReminderScheduler.cancelHireAlarms(context, hire.id)
        }
    }

    // Rides
    /** Saves a finished ride as a trip of trip history, with the driver's name; it stays the last completed trip. */
    fun saveCompletedTrip(trip: Trip) {
        // The insert runs in viewModelScope.
        viewModelScope.launch {
            // A name already on the trip is kept; a blank one takes the loaded driver's name, or
            // stays empty when there is no profile.
            val saved = trip.copy(driverName = trip.driverName.ifBlank { driver.value?.name ?: "" })
            // The insert returns the new row id.
            val id = (getDb()?.tripDao() ?: tripDao).insertTrip(saved)
            // The repository gets the stored copy with its new id.
            com.welberen.data.repository.RideTrackingRepository.setLastCompletedTrip(saved.copy(id = id))
        }
    }

    // Settings: after a restore or new target inputs, every list and the daily target are read afresh
    fun refresh() {
        // Each call yields a new value, so every load-based and flatMapLatest list re-runs its
        // loader and the daily target recomputes.
        refreshTrigger.value++
    }

    /** True when both instants fall on the same calendar day in the default time zone. */
    fun isSameDay(first: Long, second: Long): Boolean {
        // Each instant goes into its own Calendar in the default time zone.
        val a = Calendar.getInstance().apply { timeInMillis = first }
        // A second instance for the other instant.
        val b = Calendar.getInstance().apply { timeInMillis = second }
        // Both year and day of year must match: 23:59 and 00:01 of the next day differ in
        // DAY_OF_YEAR, and the same date in two years differs in YEAR.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
