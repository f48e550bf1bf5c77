/*
 * Builds the wallet screen's parts: vehicle and kind filter chips, ledger rows, and its dialogs.
 * Vehicle chips read State objects, so they recompose on filter changes, and they call
 * MainViewModel.setVehicleFilter with an id or null. Every dialog goes through WalletDialog, which
 * gives shared dark or light colors and a cancel button that calls onDismiss. The amount dialogs
 * go through AmountDialog, which parses and checks the typed amount and only then calls onConfirm.
 * BucketTransferDialog and AddExpenseDialog each add their own content above the field and attach
 * the title or the chosen category to that amount.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import com.welberen.data.local.entity.TransactionCategory
import com.welberen.data.local.entity.Vehicle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Amounts on the wallet, as on its summary card: "12,345.60". */
internal fun lkr(amount: Double): String = String.format(Locale.US, "%,.2f", amount)

/**
 * Each chip carries a test tag so UI tests can find it by name; selected chips switch to the
 * emerald tone with white text.
 */
@Composable
private fun WalletFilterChip(selected: Boolean, label: String, tag: String, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF1E293B),
            labelColor = Color(0xFF94A3B8),
            selectedContainerColor = Color(0xFF10B981),
            selectedLabelColor = Color.White
        )
    )
}

/** The first chip of the vehicle row: clears the wallet's vehicle filter. */
@Composable
internal fun WalletVehicleAllChipContent(viewModel: MainViewModel, selectedVehicleFilterId: State<Long?>, vehicles: State<List<Vehicle>>) {
    // Reading .value here subscribes the chip to both states; the count in brackets is the number
    // of vehicles, such as "(3)", not of transactions.
    WalletFilterChip(selectedVehicleFilterId.value == null, stringResource(R.string.wallet_all_vehicles) + " (${vehicles.value.size})",
        "WalletVehicleChip_All") { viewModel.setVehicleFilter(null) }
}

/** The chip of vehicles[index]: filters the wallet to that vehicle. */
@Composable
internal fun WalletVehicleChipContent(vehicles: List<Vehicle>, index: Int, viewModel: MainViewModel, selectedVehicleFilterId: State<Long?>) {
    // index must lie inside vehicles, or this throws IndexOutOfBoundsException; the tag includes
    // the vehicle id, so each chip's tag is distinct.
    val v = vehicles[index]
    WalletFilterChip(selectedVehicleFilterId.value == v.id, "${v.vehicleType.emoji} ${v.nickname}", "WalletVehicleChip_${v.id}") {
        viewModel.setVehicleFilter(v.id)
    }
}

@Composable
internal fun AllFilterLabel(recentTransactions: State<List<TransactionItem>>) {
    // The count fills the string resource's placeholder and comes from the current size of
    // recentTransactions, so it follows whatever list the caller passes.
    Text(stringResource(R.string.wallet_filter_all, recentTransactions.value.size), fontSize = 12.sp, maxLines = 1)
}

@Composable
internal fun IncomeChipLabel(incomeCount: Int) {
    // incomeCount comes from the caller; this only fills the resource placeholder.
    Text(stringResource(R.string.wallet_filter_income, incomeCount), fontSize = 12.sp, maxLines = 1)
}

@Composable
internal fun ExpenseChipLabel(expenseCount: Int) {
    Text(stringResource(R.string.wallet_filter_expense, expenseCount), fontSize = 12.sp, maxLines = 1)
}

/** One ledger row: kind icon in the tone, title, date, signed amount; a tap calls onClick. */
@Composable
internal fun TransactionListItem(txn: TransactionItem, isDarkMode: Boolean, leadingToneOverride: Color, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("Transaction_${txn.uniqueKey}"),
        shape = RoundedCornerShape(16.dp),
        color = if (isDarkMode) Color(0xFF1E293B) else Color.White,
        shadowElevation = 1.dp
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = CircleShape, color = leadingToneOverride.copy(alpha = 0.15f)) {
                Icon(
                    when {
                        txn.isTransfer -> Icons.Default.SwapHoriz
                        txn.isIncome -> Icons.Default.ArrowUpward
                        else -> Icons.Default.ArrowDownward
                    },
                    contentDescription = null, tint = leadingToneOverride, modifier = Modifier.padding(8.dp).size(20.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank title shows a dash, so the row never collapses to an empty line.
                Text(txn.title.ifBlank { "—" }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = if (isDarkMode) Color(0xFFF8FAFC) else Color(0xFF1E293B))
                Text(SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date(txn.date)), fontSize = 12.sp, color = Color(0xFF94A3B8))
            }
            // The sign follows isIncome alone, so a transfer shows "+" or "-" by that flag. The
            // date above uses a 24-hour clock.
            Text((if (txn.isIncome) "+ LKR " else "- LKR ") + lkr(txn.amount), color = leadingToneOverride, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun WalletDialog(isDarkMode: Boolean, title: String, onDismiss: () -> Unit, confirm: @Composable () -> Unit, text: @Composable () -> Unit) {
    // A tap outside the dialog and the cancel button both call onDismiss; closing the dialog is
    // left to the caller's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wallet_cancel)) } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = text,
        containerColor = if (isDarkMode) Color(0xFF1E293B) else Color.White,
        titleContentColor = if (isDarkMode) Color.White else Color(0xFF1E293B),
        textContentColor = if (isDarkMode) Color(0xFFCBD5E1) else Color(0xFF475569)
    )
}

/** Asks before a tapped ledger row is deleted. */
@Composable
internal fun DeleteTransactionDialog(item: TransactionItem, isDarkMode: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm text is red, and the message fills the item's title and lkr amount into the
    // resource.
    WalletDialog(isDarkMode, stringResource(R.string.wallet_delete_title), onDismiss, confirm = {
        TextButton(onClick = onConfirm, modifier = Modifier.testTag("ConfirmDeleteTransaction")) {
            Text(stringResource(R.string.wallet_delete), color = Color(0xFFEF4444))
        }
    }) { Text(stringResource(R.string.wallet_delete_message, item.title, lkr(item.amount))) }
}

/** Picks the vehicle a bucket tile disburses for, when several vehicles and no filter leave it open. */
@Composable
internal fun DisbursementVehicleSelectorDialog(vehicles: List<Vehicle>, isDarkMode: Boolean, onDismiss: () -> Unit, onSelect: (Vehicle) -> Unit) {
    // The confirm slot is empty, so the dialog ends only by choosing a vehicle, which calls
    // onSelect, or by cancelling; it never closes itself.
    WalletDialog(isDarkMode, stringResource(R.string.wallet_choose_vehicle), onDismiss, confirm = {}) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            vehicles.forEach { v ->
                Surface(
                    onClick = { onSelect(v) },
                    modifier = Modifier.fillMaxWidth().testTag("DisburseVehicle_${v.id}"),
                    shape = RoundedCornerShape(12.dp),
                    color = if (isDarkMode) Color(0xFF0F172A) else Color(0xFFF1F5F9),
                    border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f))
                ) { Text("${v.vehicleType.emoji} ${v.nickname}", Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * The amount entry of the wallet's dialogs, for [vehicle] when there is one, with [content] above
 * the amount field; onConfirm gets the amount, above zero.
 */
@Composable
private fun AmountDialog(
    title: String,
    vehicle: Vehicle?,
    isDarkMode: Boolean,
    fieldTag: String,
    confirmTag: String,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
    content: @Composable () -> Unit
) {
    // The text lives as long as the dialog stays composed, so it starts empty each time the dialog
    // is shown again.
    var amountText by remember { mutableStateOf("") }
    // Recomputed on every keystroke: "12.5" gives 12.5, while "", "0", "-3", "12,5" and "abc" give
    // null and disable confirm; "NaN" also gives null, since NaN > 0 is false.
    val amount = amountText.toDoubleOrNull()?.takeIf { it > 0.0 }
    WalletDialog(isDarkMode, title, onDismiss, confirm = {
        TextButton(onClick = { amount?.let(onConfirm) }, enabled = amount != null, modifier = Modifier.testTag(confirmTag)) {
            Text(stringResource(R.string.wallet_confirm), color = if (amount != null) Color(0xFF10B981) else Color(0xFF64748B))
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The vehicle line is shown only when a vehicle is given; the caller's content always
            // sits between it and the amount field.
            vehicle?.let { Text(stringResource(R.string.wallet_for_vehicle, it.nickname), fontWeight = FontWeight.Bold) }
            content()
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                label = { Text(stringResource(R.string.wallet_amount)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth().testTag(fieldTag)
            )
        }
    }
}

/**
 * Amount entry for a bucket tile's movement (maintenance or personal disbursement, bank deposit);
 * onConfirm gets the amount, above zero, and the title as the ledger note.
 */
@Composable
internal fun BucketTransferDialog(
    title: String,
    balanceText: String,
    vehicle: Vehicle?,
    isDarkMode: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit
) {
    // The dialog title goes back as the second argument, so the ledger note is the same text the
    // user saw at the top.
    AmountDialog(title, vehicle, isDarkMode, "BucketAmountField", "ConfirmBucketTransfer", onDismiss, { onConfirm(it, title) }) {
        Text(balanceText, fontSize = 13.sp)
    }
}

/**
 * Records an expense for the wallet's vehicle: onConfirm gets the amount, above zero, and the
 * displayName of the spending category chosen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddExpenseDialog(vehicle: Vehicle?, isDarkMode: Boolean, onDismiss: () -> Unit, onConfirm: (Double, String) -> Unit) {
    // Subtracting a set keeps the enum's declared order and removes only those two categories.
    // first() throws NoSuchElementException if no other category is left, and the first one
    // remaining is selected by default.
    val categories = TransactionCategory.entries - setOf(TransactionCategory.HIRE_INCOME, TransactionCategory.EMPTY_RETURN_LOSS)
    var category by remember { mutableStateOf(categories.first()) }
    AmountDialog(stringResource(R.string.wallet_add_expense), vehicle, isDarkMode, "ExpenseAmountField", "ConfirmAddExpense", onDismiss,
        { onConfirm(it, category.displayName) }) {
        Text(stringResource(R.string.wallet_category), fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every chip's tag uses the enum name, and a tap only changes the remembered choice;
            // onConfirm reads it when the amount is confirmed.
            categories.forEach { c ->
                WalletFilterChip(category == c, "${c.emoji} ${c.displayName}", "ExpenseCategory_${c.name}") { category = c }
            }
        }
    }
}
