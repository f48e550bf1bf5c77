/*
 * Renders the wallet tab in Compose. WalletScreen collects the view model's driver, vehicle,
 * totals, transaction and vehicle-filter flows as lifecycle-aware state, keeps the type filter and
 * dialog flags in remembered local state, and passes both to WalletScreenContent inside a
 * Scaffold. WalletScreenContent lays out the header, summary card, vehicle chips, type chips,
 * add-expense button and transaction feed, and answers taps by writing those flags. After the
 * Scaffold, WalletScreen reads the flags and shows the matching sheet or dialog, whose confirm
 * callback calls the view model and then clears its flag.
 */
package com.welberen.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle

/**
 * Stateless layout of the wallet tab: every value arrives as a parameter. Flows come in as State
 * and flags as MutableState, so a tap here changes a flag that WalletScreen reads to open a
 * dialog. onAddExpense is the only plain callback for a dialog.
 */
@Composable
private fun WalletScreenContent(
    innerPadding: PaddingValues,
    scrollState: ScrollState,
    driver: State<Driver?>,
    activeVehicle: State<Vehicle?>,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    totalIncomeAllTime: State<Double>,
    totalExpenseAllTime: State<Double>,
    netProfitAllTime: State<Double>,
    vehicles: State<List<Vehicle>>,
    recentTransactions: State<List<TransactionItem>>,
    filteredTransactions: List<TransactionItem>,
    filterType: MutableState<String>,
    selectedVehicleFilterId: State<Long?>,
    onOpenDrawer: () -> Unit,
    showQuickVehicleSwitcherSheet: MutableState<Boolean>,
    viewModel: MainViewModel,
    targetVehicleForDisbursement: MutableState<Vehicle?>,
    showMaintenanceDisburseDialog: MutableState<Boolean>,
    showVehicleSelectorForDisbursement: MutableState<TargetBucketType?>,
    showBankDepositDialog: MutableState<Boolean>,
    showPersonalDisburseDialog: MutableState<Boolean>,
    itemPendingDelete: MutableState<TransactionItem?>,
    onAddExpense: () -> Unit
) {
    // The bottom padding comes after verticalScroll, so it sits inside the scrolled content and
    // adds 110 dp of scrollable space below the last item rather than shrinking the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(scrollState)
            .padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The subtitle switches on whether a vehicle filter is set (null means the whole fleet).
        // The driver name falls back to the literal "Driver" while the driver state is still null.
        // Tapping the vehicle only raises the quick-switcher flag, and WalletScreen shows the
        // sheet.
        ScreenHeader(
            title = stringResource(R.string.wallet_transactions_title),
            subtitle = stringResource(if (selectedVehicleFilterId.value == null) R.string.all_fleet_audit_log else R.string.vehicle_filtered_audit_log),
            driverName = driver.value?.name ?: "Driver",
            activeVehicle = activeVehicle.value,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onVehicleClick = { showQuickVehicleSwitcherSheet.value = true }
        )

        // Everything below the header sits in this inner column with 16 dp of horizontal padding,
        // so the header alone spans the full width. The code below is indented one level short of
        // this nesting.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {

        // Wallet summary card (always visible)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("WalletSummaryCard"),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A))
        ) {
            // Receives the totals, the vehicle filter and the four disbursement flag states. The
            // selector, transfer and bank-deposit dialogs that WalletScreen shows read these same
            // state objects.
            WalletScreenColumnContent(
                viewModel = viewModel,
                selectedVehicleFilterId = selectedVehicleFilterId,
                activeVehicle = activeVehicle,
                netProfitAllTime = netProfitAllTime,
                totalIncomeAllTime = totalIncomeAllTime,
                totalExpenseAllTime = totalExpenseAllTime,
                vehicles = vehicles,
                targetVehicleForDisbursement = targetVehicleForDisbursement,
                showMaintenanceDisburseDialog = showMaintenanceDisburseDialog,
                showVehicleSelectorForDisbursement = showVehicleSelectorForDisbursement,
                showBankDepositDialog = showBankDepositDialog,
                showPersonalDisburseDialog = showPersonalDisburseDialog
            )
        }

        // With no vehicles the whole chip row is skipped, including the "all" chip, because a
        // per-vehicle filter has nothing to choose from.
        if (vehicles.value.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "all" chip is always the first item, ahead of the keyed vehicle chips, so it
                // sits at the left of the row.
                item {
                    // Gets the filter state and the vehicle list so it can mark itself selected
                    // and clear the filter through the view model.
                    WalletVehicleAllChipContent(
                        viewModel = viewModel,
                        selectedVehicleFilterId = selectedVehicleFilterId,
                        vehicles = vehicles
                    )
                }

                val vehicleList = vehicles.value
                // vehicleList is read once here so the key lambda and the item content index
                // into the same list snapshot. Vehicle ids serve as LazyRow keys and must be
                // unique, or the list throws at runtime.
                items(vehicleList.size, key = { i -> vehicleList[i].id }) { index ->
                    WalletVehicleChipContent(
                        vehicles = vehicleList,
                        index = index,
                        viewModel = viewModel,
                        selectedVehicleFilterId = selectedVehicleFilterId
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both counts come from the unfiltered transaction list, keyed on that list, so they
            // stay the same whichever type chip is selected. For example, with 3 income and 2
            // expense items, the Income label still gets 3 while EXPENSE is active.
            val incomeCount = remember(recentTransactions.value) {
                recentTransactions.value.count { it.isIncome }
            }
            val expenseCount = remember(recentTransactions.value) {
                recentTransactions.value.count { !it.isIncome }
            }
            // The three chips share one string state, and each writes its own value ("ALL",
            // "INCOME", "EXPENSE"). That makes them mutually exclusive, and WalletScreen's
            // filteredTransactions is recomputed from the new value.
            FilterChip(
                selected = filterType.value == "ALL",
                onClick = { filterType.value = "ALL" },
                label = {
                    AllFilterLabel(recentTransactions = recentTransactions)
                },
                modifier = Modifier.weight(1f),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedContainerColor = Color(0xFFF59E0B),
                    selectedLabelColor = Color.Black
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = filterType.value == "ALL",
                    borderColor = if (filterType.value == "ALL") Color(0xFFF59E0B) else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                    borderWidth = 1.dp
                )
            )
            // The border colour repeats the selected test, so selected and unselected chips differ
            // in border as well as fill.
            FilterChip(
                selected = filterType.value == "INCOME",
                onClick = { filterType.value = "INCOME" },
                label = {
                    IncomeChipLabel(incomeCount = incomeCount)
                },
                modifier = Modifier.weight(1f),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedContainerColor = Color(0xFFD1FAE5),
                    selectedLabelColor = Color(0xFF065F46)
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = filterType.value == "INCOME",
                    borderColor = if (filterType.value == "INCOME") Color(0xFF10B981) else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                    borderWidth = 1.dp
                )
            )
            // Expense counts every item whose isIncome is false, so an item is in exactly one of
            // the Income and Expense counts.
            FilterChip(
                selected = filterType.value == "EXPENSE",
                onClick = { filterType.value = "EXPENSE" },
                label = {
                    ExpenseChipLabel(expenseCount = expenseCount)
                },
                modifier = Modifier.weight(1f),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedContainerColor = Color(0xFFFEE2E2),
                    selectedLabelColor = Color(0xFF991B1B)
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = filterType.value == "EXPENSE",
                    borderColor = if (filterType.value == "EXPENSE") Color(0xFFEF4444) else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                    borderWidth = 1.dp
                )
            )
        }

        // Opens the expense entry for the filtered vehicle, else the active one.
        Button(
            onClick = onAddExpense,
            modifier = Modifier.fillMaxWidth().testTag("AddExpenseButton"),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444), contentColor = Color.White)
        ) {
            // The icon has no content description, so accessibility services read only the button
            // text that follows.
            Icon(Icons.Default.Add, contentDescription = null)
            Text(stringResource(R.string.wallet_add_expense), fontWeight = FontWeight.Bold)
        }

        // The feed title takes its colour from isDarkMode, not the theme scheme, so it follows the
        // flag passed in.
        Text(
            stringResource(R.string.transaction_feed_title),
            fontWeight = FontWeight.ExtraBold,
            color = if (isDarkMode) Color(0xFFF8FAFC) else Color(0xFF1E293B),
            style = MaterialTheme.typography.titleMedium
        )

        // The check uses the filtered list, so the guidance card also appears when the selected
        // type has no items, for example INCOME while only expenses exist.
        if (filteredTransactions.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (isDarkMode) Color(0xFF1E293B) else Color.White,
                shadowElevation = 1.dp
            ) {
                WalletEmptyState()
            }
        } else {
            // The feed is a plain Column inside the scrolled parent rather than a lazy list, so
            // every filtered transaction is composed at once.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // key(txn.uniqueKey) ties each row's remembered state to its transaction rather
                // than to its position, so rows keep their state when the filter changes which
                // items come before them.
                filteredTransactions.forEach { txn ->
                    key(txn.uniqueKey) {
                        // The remembered lambda keeps the same instance across recompositions
                        // while txn is unchanged, so the row sees a stable callback.
                        // It only records the item in itemPendingDelete; nothing is removed here.
                        val onDeleteTransaction = remember(txn) {
                            {
                                // Setting this state makes WalletScreen show
                                // DeleteTransactionDialog for txn. The item is removed only if the
                                // user confirms there.
                                itemPendingDelete.value = txn
                            }
                        }
                        // Every row taps straight into the delete confirmation, since its only
                        // click action is onDeleteTransaction.
                        TapToDeleteTransactionItem(
                            txn = txn,
                            isDarkMode = isDarkMode,
                            onDeleteTransaction = onDeleteTransaction
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * Wraps TransactionListItem so that a tap on the row starts deletion and the leading tone follows
 * the transaction kind.
 */
@Composable
private fun TapToDeleteTransactionItem(
    txn: TransactionItem,
    isDarkMode: Boolean,
    onDeleteTransaction: () -> Unit
) {
    // The tone checks isTransfer first, so a transfer gets the transfer colour even when isIncome
    // is also true. Only non-transfers are split by isIncome.
    TransactionListItem(
        txn = txn,
        isDarkMode = isDarkMode,
        leadingToneOverride = if (txn.isTransfer) {
            Color(0xFFC084FC)
        } else if (txn.isIncome) {
            Color(0xFF4ADE80)
        } else {
            Color(0xFFF87171)
        },
        onClick = {
            onDeleteTransaction()
        }
    )
}

/**
 * Guidance card for an empty feed: a suggestion line, a heading, then five numbered tips.
 */
@Composable
private fun WalletEmptyState() {
    // The list is rebuilt on every recomposition. The order of these five resources sets the step
    // numbers shown.
    val emptyGuidanceSteps = listOf(
        stringResource(R.string.filter_tip_order_completion),
        stringResource(R.string.filter_tip_cashout),
        stringResource(R.string.filter_tip_petrol),
        stringResource(R.string.filter_tip_maintenance),
        stringResource(R.string.filter_tip_inventory)
    )



    // The tips column keeps 16 dp of inner padding, so the text stays clear of the rounded Surface
    // edge.
    Column(Modifier.padding(16.dp)) {
    Text(
        stringResource(R.string.wallet_empty_suggestion),
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        stringResource(R.string.wallet_how_to_start),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall
    )
    // Each tip is formatted with index + 1, so numbering starts at 1. The third entry, the petrol
    // tip, is passed 3.
    emptyGuidanceSteps.forEachIndexed { index, tip ->
        Text(
            stringResource(R.string.guide_step_prefix, index + 1, tip),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    }
}

/**
 * The wallet tab: the ledger of the vehicle filter (null: the whole fleet) with its totals, the
 * bucket tiles and the dialogs they raise.
 */
@Composable
fun WalletScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onOpenDrawer: () -> Unit = {},
    isDarkMode: Boolean = false,
    onDarkModeChange: (Boolean) -> Unit = {}
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it starts again. The returned State objects are passed down unread, so a
    // composable reads each value only where it uses it.
    val driver = viewModel.driver.collectAsStateWithLifecycle()
    val activeVehicle = viewModel.activeVehicle.collectAsStateWithLifecycle()
    val vehicles = viewModel.vehicles.collectAsStateWithLifecycle()
    val totalIncomeAllTime = viewModel.walletIncomeAllTime.collectAsStateWithLifecycle()
    val totalExpenseAllTime = viewModel.walletExpenseAllTime.collectAsStateWithLifecycle()
    val netProfitAllTime = viewModel.walletNetProfitAllTime.collectAsStateWithLifecycle()
    val recentTransactions = viewModel.walletTransactions.collectAsStateWithLifecycle()
    val selectedVehicleFilterId = viewModel.selectedVehicleFilterId.collectAsStateWithLifecycle()
    // The type filter lives only in this composition. It starts at "ALL" each time WalletScreen
    // enters composition, and it is not saved across configuration changes.
    val filterType = remember { mutableStateOf("ALL") }
    // The list is recomputed only when the transaction list or the filter string changes. Any
    // string other than "INCOME" or "EXPENSE" shows everything. For example, 5 items with 3 income
    // give 3 rows under INCOME and 2 under EXPENSE.
    val filteredTransactions = remember(recentTransactions.value, filterType.value) {
        when (filterType.value) {
            "INCOME" -> recentTransactions.value.filter { it.isIncome }
            "EXPENSE" -> recentTransactions.value.filter { !it.isIncome }
            else -> recentTransactions.value
        }
    }
    // These flags are the contract with WalletScreenContent: it sets them, the blocks after the
    // Scaffold read them, and each dialog's dismiss or confirm resets its own flag.
    val showQuickVehicleSwitcherSheet = remember { mutableStateOf(false) }
    val targetVehicleForDisbursement = remember { mutableStateOf<Vehicle?>(null) }
    val showMaintenanceDisburseDialog = remember { mutableStateOf(false) }
    val showVehicleSelectorForDisbursement = remember { mutableStateOf<TargetBucketType?>(null) }
    val showBankDepositDialog = remember { mutableStateOf(false) }
    val showPersonalDisburseDialog = remember { mutableStateOf(false) }
    val itemPendingDelete = remember { mutableStateOf<TransactionItem?>(null) }
    val showAddExpenseDialog = remember { mutableStateOf(false) }

    // rememberScrollState is called inside the Scaffold content, so the scroll position is
    // remembered there across recompositions of that content.
    Scaffold(modifier = modifier, containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        WalletScreenContent(
            innerPadding, rememberScrollState(), driver, activeVehicle, isDarkMode, onDarkModeChange,
            totalIncomeAllTime, totalExpenseAllTime, netProfitAllTime, vehicles, recentTransactions,
            filteredTransactions, filterType, selectedVehicleFilterId, onOpenDrawer, showQuickVehicleSwitcherSheet,
            viewModel, targetVehicleForDisbursement, showMaintenanceDisburseDialog, showVehicleSelectorForDisbursement,
            showBankDepositDialog, showPersonalDisburseDialog, itemPendingDelete
        ) { showAddExpenseDialog.value = true }
    }

    if (showQuickVehicleSwitcherSheet.value) {
        // Picking a vehicle makes it the active vehicle through the view model and closes the
        // sheet. This is separate from the wallet's vehicle filter.
        QuickVehicleSwitcherBottomSheet(vehicles.value, activeVehicle.value?.id, { showQuickVehicleSwitcherSheet.value = false }) { id ->
            viewModel.setActiveVehicle(id)
            showQuickVehicleSwitcherSheet.value = false
        }
    }
    if (showAddExpenseDialog.value) {
        // The filter wins over the active vehicle. A set filter whose id is not in the vehicle
        // list gives the dialog a null vehicle, but the expense is still saved under the filter
        // id.
        val filterId = selectedVehicleFilterId.value
        val vehicle = if (filterId != null) vehicles.value.firstOrNull { it.id == filterId } else activeVehicle.value
        AddExpenseDialog(vehicle, isDarkMode, onDismiss = { showAddExpenseDialog.value = false }) { amount, category ->
            viewModel.addExpense(amount, category, filterId ?: activeVehicle.value?.id ?: 0L)
            showAddExpenseDialog.value = false
        }
    }
    // The dialog shows whenever an item is pending. Both dismiss and confirm clear the state, and
    // only confirm calls deleteTransaction.
    itemPendingDelete.value?.let { item ->
        DeleteTransactionDialog(item, isDarkMode, onDismiss = { itemPendingDelete.value = null }) {
            viewModel.deleteTransaction(item)
            itemPendingDelete.value = null
        }
    }
    // The enum value records which bucket started the selection. Choosing a vehicle stores it as
    // the disbursement target, closes the selector and opens the one dialog for that bucket.
    showVehicleSelectorForDisbursement.value?.let { bucket ->
        DisbursementVehicleSelectorDialog(vehicles.value, isDarkMode, onDismiss = { showVehicleSelectorForDisbursement.value = null }) { v ->
            targetVehicleForDisbursement.value = v
            showVehicleSelectorForDisbursement.value = null
            when (bucket) {
                TargetBucketType.MAINTENANCE -> showMaintenanceDisburseDialog.value = true
                TargetBucketType.SAVINGS -> showBankDepositDialog.value = true
                TargetBucketType.PERSONAL -> showPersonalDisburseDialog.value = true
            }
        }
    }
    // All three transfer dialogs and the balance flow read this single target.
    val target = targetVehicleForDisbursement.value
    // The dialogs show the buckets of the vehicle the money moves for (without one: the whole fleet's).
    val bucketBalances by remember(target?.id) { viewModel.bucketBalancesFor(target?.id) }.collectAsStateWithLifecycle(BucketBalances())
    // Maintenance shows the investment balance as the available amount and sends the MAINTENANCE
    // bucket to the view model.
    if (showMaintenanceDisburseDialog.value) {
        BucketTransferDialog(
            stringResource(R.string.wallet_maintenance_disburse), stringResource(R.string.wallet_available, lkr(bucketBalances.investmentBalance)),
            target, isDarkMode, onDismiss = { showMaintenanceDisburseDialog.value = false }
        ) { amount, note ->
            viewModel.disburseFromBucket(TargetBucketType.MAINTENANCE, amount, target?.id ?: 0L, note)
            showMaintenanceDisburseDialog.value = false
        }
    }
    // The savings dialog shows two figures, cash on hand and banked savings, and moves money
    // through the SAVINGS bucket.
    if (showBankDepositDialog.value) {
        BucketTransferDialog(
            stringResource(R.string.wallet_bank_deposit),
            stringResource(R.string.wallet_savings_split, lkr(bucketBalances.cashSavingsOnHand), lkr(bucketBalances.bankVaultedSavings)),
            target, isDarkMode, onDismiss = { showBankDepositDialog.value = false }
        ) { amount, note ->
            viewModel.disburseFromBucket(TargetBucketType.SAVINGS, amount, target?.id ?: 0L, note)
            showBankDepositDialog.value = false
        }
    }
    // The personal dialog shows the personal balance. Confirming sends PERSONAL with the same
    // target-id fallback and then closes.
    if (showPersonalDisburseDialog.value) {
        BucketTransferDialog(
            stringResource(R.string.wallet_personal_disburse), stringResource(R.string.wallet_available, lkr(bucketBalances.personalBalance)),
            target, isDarkMode, onDismiss = { showPersonalDisburseDialog.value = false }
        ) { amount, note ->
            viewModel.disburseFromBucket(TargetBucketType.PERSONAL, amount, target?.id ?: 0L, note)
            showPersonalDisburseDialog.value = false
        }
    }
}
