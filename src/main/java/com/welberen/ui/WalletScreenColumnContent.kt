/*
 * Draws the wallet summary card: a net profit headline, the all-time income and expense totals,
 * and three tappable bucket tiles for Maintenance, Savings and Personal. The totals, vehicle list,
 * filter and active vehicle come in as read-only State from the caller. The bucket balances are
 * collected here from the view model's bucketBalances flow. A tile tap opens no dialog itself; it
 * only writes to the MutableState parameters. It either sets a target vehicle together with one
 * dialog flag, or sets the vehicle selector to a bucket type.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.data.local.entity.Vehicle
import java.util.Locale

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content. The weight
 * modifiers further down come from the inner Row's scope, not from this receiver.
 */
@Composable
internal fun ColumnScope.WalletScreenColumnContent(
    viewModel: MainViewModel,
    selectedVehicleFilterId: State<Long?>,
    activeVehicle: State<Vehicle?>,
    netProfitAllTime: State<Double>,
    totalIncomeAllTime: State<Double>,
    totalExpenseAllTime: State<Double>,
    vehicles: State<List<Vehicle>>,
    targetVehicleForDisbursement: MutableState<Vehicle?>,
    showMaintenanceDisburseDialog: MutableState<Boolean>,
    showVehicleSelectorForDisbursement: MutableState<TargetBucketType?>,
    showBankDepositDialog: MutableState<Boolean>,
    showPersonalDisburseDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        // The badge background is the icon's green tint at 20% alpha, so the circle and the icon
        // share one hue.
        Surface(shape = CircleShape, color = Color(0xFF10B981).copy(alpha = 0.2f)) {
            Icon(
                Icons.Default.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.padding(10.dp).size(24.dp),
                tint = Color(0xFF10B981),
            )
        }
        Spacer(Modifier.height(10.dp))
        // A null filter means all vehicles. Under a filter the label names the filtered vehicle,
        // and shows "Vehicle" when the filter id is not in the vehicle list.
        val headerLabel = if (selectedVehicleFilterId.value == null) {
            // The resource string is used only for the unfiltered case. With filter id 7 and a
            // vehicle nicknamed "Van", the other branch gives "Van Net Profit".
            stringResource(R.string.total_all_time_balance)
        } else {
            (vehicles.value.firstOrNull { it.id == selectedVehicleFilterId.value }?.nickname ?: "Vehicle") + " Net Profit"
        }
        Text(headerLabel, color = Color(0xFF94A3B8), fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Locale.US fixes comma grouping and a dot decimal whatever the device locale is:
        // 1234567.5 becomes "LKR 1,234,567.50" and -1500.0 becomes "LKR -1,500.00".
        val formattedProfit = "LKR " + String.format(Locale.US, "%,.2f", netProfitAllTime.value)
        val style = MaterialTheme.typography.headlineLarge.copy(fontSize = 32.sp)
        // Zero counts as non-negative, so a 0.00 profit shows in green; only values below zero
        // turn red.
        Text(
            formattedProfit,
            color = if (netProfitAllTime.value >= 0.0) Color(0xFF34D399) else Color(0xFFEF4444),
            fontWeight = FontWeight.ExtraBold,
            style = style,
        )
        Spacer(Modifier.height(16.dp))
        // SpaceBetween pins the income group to the left edge and the expense group to the right,
        // whatever the width of the amounts.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.ArrowUpward,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF10B981),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "LKR " + String.format(Locale.US, "%,.2f", totalIncomeAllTime.value),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.ArrowDownward,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFFEF4444),
                )
                Spacer(Modifier.width(4.dp))
                // The expense total is formatted as stored with no sign added, so a positive
                // expense total shows without a minus even though it sits beside the red down
                // arrow.
                Text(
                    "LKR " + String.format(Locale.US, "%,.2f", totalExpenseAllTime.value),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Separates the all-time totals above from the bucket tiles below.
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFF334155))
        // Collected inside this composable, so a new emission from the flow recomposes the tiles.
        // Collection pauses while the lifecycle is below its active state.
        val bucketBalances = viewModel.bucketBalances.collectAsStateWithLifecycle()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A filtered or single vehicle is disbursed directly; with several vehicles the user picks one first.
            Surface(
                onClick = {
                    if (selectedVehicleFilterId.value != null) {
                        // The filter branch is checked first, so it wins even when there is only
                        // one vehicle. If the filter id is not in the list, the target falls back
                        // to the active vehicle. That vehicle may itself be null, and the dialog
                        // flag is still set.
                        targetVehicleForDisbursement.value =
                            vehicles.value.firstOrNull { it.id == selectedVehicleFilterId.value } ?: activeVehicle.value
                        showMaintenanceDisburseDialog.value = true
                    } else if (vehicles.value.size == 1) {
                        targetVehicleForDisbursement.value = vehicles.value.first()
                        showMaintenanceDisburseDialog.value = true
                    } else if (vehicles.value.isNotEmpty()) {
                        // Only the selector state is written here; the target vehicle keeps its
                        // previous value and no dialog flag is raised. The bucket type tells the
                        // selector which flow the pick belongs to.
                        showVehicleSelectorForDisbursement.value = TargetBucketType.MAINTENANCE
                    } else {
                        // With an empty vehicle list the dialog opens without assigning a target,
                        // so targetVehicleForDisbursement holds whatever an earlier tap left
                        // there, or its initial value.
                        showMaintenanceDisburseDialog.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1E293B),
                border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f)),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text("Maintenance", color = Color(0xFF94A3B8), fontSize = 11.sp)
                    // The Maintenance tile reads the investmentBalance field of the collected
                    // balances.
                    Text(
                        "LKR " + String.format(Locale.US, "%,.2f", bucketBalances.value.investmentBalance),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Uses the same four-way branch as the Maintenance tile. The differences are that it
            // raises showBankDepositDialog and hands SAVINGS to the selector when several vehicles
            // exist.
            Surface(
                onClick = {
                    if (selectedVehicleFilterId.value != null) {
                        targetVehicleForDisbursement.value =
                            vehicles.value.firstOrNull { it.id == selectedVehicleFilterId.value } ?: activeVehicle.value
                        showBankDepositDialog.value = true
                    } else if (vehicles.value.size == 1) {
                        targetVehicleForDisbursement.value = vehicles.value.first()
                        showBankDepositDialog.value = true
                    } else if (vehicles.value.isNotEmpty()) {
                        showVehicleSelectorForDisbursement.value = TargetBucketType.SAVINGS
                    } else {
                        showBankDepositDialog.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1E293B),
                border = BorderStroke(1.dp, Color(0xFFF59E0B).copy(alpha = 0.4f)),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text("Savings", color = Color(0xFF94A3B8), fontSize = 11.sp)
                    // The Savings tile reads savingBalance, formatted like every other amount on
                    // this card.
                    Text(
                        "LKR " + String.format(Locale.US, "%,.2f", bucketBalances.value.savingBalance),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Uses the same branch order again, raising showPersonalDisburseDialog or handing
            // PERSONAL to the selector. All three tiles share the one targetVehicleForDisbursement
            // state, so the last tap decides which vehicle it holds.
            Surface(
                onClick = {
                    if (selectedVehicleFilterId.value != null) {
                        targetVehicleForDisbursement.value =
                            vehicles.value.firstOrNull { it.id == selectedVehicleFilterId.value } ?: activeVehicle.value
                        showPersonalDisburseDialog.value = true
                    } else if (vehicles.value.size == 1) {
                        targetVehicleForDisbursement.value = vehicles.value.first()
                        showPersonalDisburseDialog.value = true
                    } else if (vehicles.value.isNotEmpty()) {
                        showVehicleSelectorForDisbursement.value = TargetBucketType.PERSONAL
                    } else {
                        showPersonalDisburseDialog.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1E293B),
                border = BorderStroke(1.dp, Color(0xFF0284C7).copy(alpha = 0.4f)),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text("Personal", color = Color(0xFF94A3B8), fontSize = 11.sp)
                    // The Personal tile reads personalBalance. With weight(1f) on each tile and
                    // 6.dp gaps, the three tiles split the row width equally.
                    Text(
                        "LKR " + String.format(Locale.US, "%,.2f", bucketBalances.value.personalBalance),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
