package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.util.ServiceStateUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun AnalyticsScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onProfile: () -> Unit = {},
    isDarkMode: Boolean = ServiceStateUtil.isDarkModeEnabled(LocalContext.current),
    onDarkModeChange: (Boolean) -> Unit = {}
) {
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val vehicles by viewModel.vehicles.collectAsStateWithLifecycle()
    val activeVehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    val bucketBalances by viewModel.bucketBalances.collectAsStateWithLifecycle()

    // Calendar is mutable and mutableStateOf compares values structurally, so onMonthChange must
    // pass a new instance; changing this one in place and assigning it back compares equal to
    // itself and would not recompose.
    var selectedMonth by remember { mutableStateOf(Calendar.getInstance()) }
    var showBucketSheet by remember { mutableStateOf(false) }
    var showVehicleSheet by remember { mutableStateOf(false) }

    val monthLabel = remember(selectedMonth.timeInMillis) {
        SimpleDateFormat("MMMM yyyy", Locale.US).format(selectedMonth.time)
    }

    // Keyed on timeInMillis rather than the Calendar so the bounds are recomputed whenever the
    // selected instant changes; working on a clone leaves selectedMonth untouched.
    val monthStart = remember(selectedMonth.timeInMillis) {
        val c = (selectedMonth.clone() as Calendar)
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        c.timeInMillis
    }

    val monthEnd = remember(selectedMonth.timeInMillis) {
        val c = (selectedMonth.clone() as Calendar)
        // getActualMaximum gives the real length of the selected month (28 to 31), so a month with
        // 30 days ends on the 30th rather than rolling over into the next month.
        val max = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.set(Calendar.DAY_OF_MONTH, max)
        // The end is the last millisecond of the last day because the filter below uses an
        // inclusive range; a transaction stamped exactly at midnight of the first day belongs to
        // this month and never to the previous one.
        c.set(Calendar.HOUR_OF_DAY, 23)
        c.set(Calendar.MINUTE, 59)
        c.set(Calendar.SECOND, 59)
        c.set(Calendar.MILLISECOND, 999)
        c.timeInMillis
    }

    val context = LocalContext.current
    val recentTransactions by viewModel.recentTransactions.collectAsStateWithLifecycle()
    val monthTransactions = remember(recentTransactions, monthStart, monthEnd) {
        // Only transactions already held in recentTransactions can match; a month with none in the
        // list gives an empty list and zero totals.
        recentTransactions.filter { it.date in monthStart..monthEnd }
    }
    // Income and expenses are summed separately from the same filtered list, so the net passed
    // below can be negative when expenses exceed income.
    val income = remember(monthTransactions) { monthTransactions.sumOf { if (it.isIncome) it.amount else 0.0 } }
    val expenses = remember(monthTransactions) { monthTransactions.sumOf { if (!it.isIncome) it.amount else 0.0 } }

    val scrollState = rememberScrollState()

    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        AnalyticsScreenContent(
            padding = padding,
            scrollState = scrollState,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onProfile = onProfile,
            onBack = onBack,
            driver = driver,
            activeVehicle = activeVehicle,
            monthLabel = monthLabel,
            selectedMonth = selectedMonth,
            onMonthChange = { selectedMonth = it },
            net = income - expenses,
            income = income,
            expenses = expenses,
            onEditBuckets = { showBucketSheet = true },
            bucketBalances = bucketBalances,
            monthTransactions = monthTransactions,
        )
    }
    
    // The sheet leaves composition when hidden, so its remembered slider values are dropped and
    // reopening starts again from the current bucketBalances.
    if (showBucketSheet) {
        BucketSettingsBottomSheet(
            investment = bucketBalances.investmentPercent,
            saving = bucketBalances.savingPercent,
            personal = bucketBalances.personalPercent,
            onDismiss = { showBucketSheet = false },
            onSave = { inv, sav, per ->
                viewModel.updateBucketPercentages(inv, sav, per, context)
                showBucketSheet = false
            }
        )
    }

    if (showVehicleSheet) {
        // When no vehicle is active, the id passed is null.
        QuickVehicleSwitcherBottomSheet(
            vehicles,
            activeVehicle?.id,
            { showVehicleSheet = false },
            { id ->
                viewModel.setActiveVehicle(id)
                showVehicleSheet = false
            }
        )
    }
}

@Composable
fun BucketFillCard(
    title: String,
    emoji: String,
    percent: Float,
    balance: Double,
    description: String,
    barColor: Color
) {
    // A zero balance counts as positive and is shown in the green colour.
    val isPositive = balance >= 0
    // Progress is measured against a target of LKR 50,000
    val maxTarget = 50000.0
    // The lower bound of 0.05 keeps a visible sliver for zero or negative balances; for example,
    // 12,500 gives 0.25 and anything from 50,000 up fills the bar.
    val progress = (balance / maxTarget).toFloat().coerceIn(0.05f, 1f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, barColor.copy(alpha = 0.5f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Title, Amount
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(emoji, fontSize = 22.sp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = title,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                        // toInt truncates, so 24.6 shows as 24%, while the settings sheet rounds
                        // its values.
                        Text(
                            text = "Allocation: ${percent.toInt()}%",
                            color = barColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // The US locale fixes the grouping and decimal separators, so 1234.5 renders as
                // "LKR 1,234.50" on any device; negative balances keep their minus sign.
                Text(
                    text = String.format(Locale.US, "LKR %,.2f", balance),
                    color = if (isPositive) Color(0xFF34D399) else Color(0xFFF87171),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    softWrap = false,
                    maxLines = 1
                )
            }

            // Progress bar
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
                color = barColor,
                trackColor = Color(0xFF334155)
            )

            // Description
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
    }
}

@Composable
fun BucketSettingsBottomSheet(
    investment: Float,
    saving: Float,
    personal: Float,
    onDismiss: () -> Unit,
    onSave: (Float, Float, Float) -> Unit
) {
    // Skipping the partially expanded state opens the sheet at full height, so all three sliders
    // and the save button are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // These keys are left empty on purpose: the initial percentages are read once when the sheet
    // is shown, and later changes to the parameters do not reset edits in progress.
    var invValue by remember { mutableFloatStateOf(investment) }
    var savValue by remember { mutableFloatStateOf(saving) }
    var perValue by remember { mutableFloatStateOf(personal) }
    
    // Saving is allowed only when the rounded percentages add up to 100
    val invInt = invValue.roundToInt()
    val savInt = savValue.roundToInt()
    val perInt = perValue.roundToInt()
    // With the slider ranges below, the total can only fall between 80 and 120; for example, 50 +
    // 25 + 25 gives 100, and 60 + 30 + 30 gives 120.
    val total = invInt + savInt + perInt
    
    val isValid = total == 100
    
    // Dismissing the sheet calls onDismiss without onSave, so any slider edits are discarded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.bucket_rules_title),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge
            )
            
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(stringResource(R.string.bucket_rules_total), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = "$total%", 
                            color = if (isValid) MaterialTheme.colorScheme.primary else Color(0xFFEF4444),
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
            
            // Investment Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.investment_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("${invInt}%", color = Color(0xFF10B981), fontWeight = FontWeight.ExtraBold)
                }
                // Each change is clamped to the range and snapped to a whole percent, so the
                // stored value always matches the integer shown next to the label.
                Slider(
                    value = invValue,
                    onValueChange = { invValue = it.coerceIn(40f, 60f).roundToInt().toFloat() },
                    valueRange = 40f..60f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF10B981),
                        activeTrackColor = Color(0xFF10B981),
                        inactiveTrackColor = Color(0xFF10B981).copy(alpha = 0.24f)
                    )
                )
            }
            
            // Saving Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.savings_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("${savInt}%", color = Color(0xFFF59E0B), fontWeight = FontWeight.ExtraBold)
                }
                Slider(
                    value = savValue,
                    onValueChange = { savValue = it.coerceIn(20f, 30f).roundToInt().toFloat() },
                    valueRange = 20f..30f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFFF59E0B),
                        activeTrackColor = Color(0xFFF59E0B),
                        inactiveTrackColor = Color(0xFFF59E0B).copy(alpha = 0.24f)
                    )
                )
            }
            
            // Personal Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.personal_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("${perInt}%", color = Color(0xFF38BDF8), fontWeight = FontWeight.ExtraBold)
                }
                Slider(
                    value = perValue,
                    onValueChange = { perValue = it.coerceIn(20f, 30f).roundToInt().toFloat() },
                    valueRange = 20f..30f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF38BDF8),
                        activeTrackColor = Color(0xFF38BDF8),
                        inactiveTrackColor = Color(0xFF38BDF8).copy(alpha = 0.24f)
                    )
                )
            }
            
            // The button stays disabled until the rounded total is exactly 100; the caller then
            // saves the values and hides the sheet, in that order.
            Button(
                onClick = { onSave(invValue, savValue, perValue) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = isValid,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Text(stringResource(R.string.save_allocation_btn), fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
