/*
 * Builds an analytics screen for one calendar month and a reusable card that shows a single
 * bucket's balance. AnalyticsScreen reads the driver, vehicles, active vehicle, bucket balances
 * and recent transactions from MainViewModel, keeps only the transactions dated inside the
 * selected month, and totals that month's income and expenses. It hands those figures and some
 * state holders to AnalyticsScreenContent, so the content can change the selected month or open
 * the bucket sheet and this screen reacts. Two bottom sheets sit outside the Scaffold: one saves
 * bucket percentages and one switches the active vehicle, each through the view model.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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

/**
 * The isDarkMode default is read from the current context when the caller passes nothing, so the
 * light or dark override below follows the device setting unless a value is supplied.
 */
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

    // Calendar is mutable and mutableStateOf compares values structurally, so MonthYearContent must
    // pass a new instance; changing this one in place and assigning it back compares equal to
    // itself and would not recompose.
    val selectedMonthState = remember { mutableStateOf(Calendar.getInstance()) }
    val selectedMonth by selectedMonthState
    // The MutableState object itself is kept so it can be passed to the content, while the
    // delegate below lets this screen's sheet callbacks clear it directly.
    val showBucketSheetState = remember { mutableStateOf(false) }
    var showBucketSheet by showBucketSheetState
    // Only a callback reaches the content for this flag, so the vehicle sheet can be opened from
    // there but only closed here.
    var showVehicleSheet by remember { mutableStateOf(false) }

    // Locale.US keeps English month names whatever the device language; the key is the time in
    // milliseconds, so a new Calendar at the same instant reuses the cached label.
    val monthLabel = remember(selectedMonth.timeInMillis) {
        SimpleDateFormat("MMMM yyyy", Locale.US).format(selectedMonth.time)
    }

    val monthStart = remember(selectedMonth.timeInMillis) {
        // Works on a clone so the Calendar held in state is never changed in place.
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
        // getActualMaximum gives the real length of the selected month, so February gets 28 or 29
        // days and the others 30 or 31.
        val max = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.set(Calendar.DAY_OF_MONTH, max)
        c.set(Calendar.HOUR_OF_DAY, 23)
        c.set(Calendar.MINUTE, 59)
        c.set(Calendar.SECOND, 59)
        // Ending at 23:59:59.999 of the last day makes the inclusive range below cover the whole
        // final day without reaching into the next month.
        c.set(Calendar.MILLISECOND, 999)
        c.timeInMillis
    }

    val context = LocalContext.current
    val recentTransactions by viewModel.recentTransactions.collectAsStateWithLifecycle()
    // A transaction is kept when its date lies in the closed range monthStart..monthEnd, with both
    // bounds worked out in the Calendar's default time zone.
    val monthTransactions = remember(recentTransactions, monthStart, monthEnd) {
        recentTransactions.filter { it.date in monthStart..monthEnd }
    }
    // sumOf yields 0.0 for a month without transactions. For example, incomes of 3000.0 and 2000.0
    // against one expense of 1500.0 give income 5000.0, expenses 1500.0 and a net of 3500.0 passed
    // below.
    val income = remember(monthTransactions) { monthTransactions.sumOf { if (it.isIncome) it.amount else 0.0 } }
    val expenses = remember(monthTransactions) { monthTransactions.sumOf { if (!it.isIncome) it.amount else 0.0 } }

    val scrollState = rememberScrollState()

    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        // The bucket cards' titles are white on colorScheme.surface: in light mode the cards here
        // take a dark slate surface, as the month's summary card has.
        val scheme = MaterialTheme.colorScheme
        MaterialTheme(colorScheme = if (isDarkMode) scheme else scheme.copy(surface = Color(0xFF1E293B), onSurface = Color.White)) {
            // AnalyticsScreenContent returns a function that is then called with the Scaffold's
            // padding; the rememberUpdatedState wrappers give it State objects that always hold
            // the latest collected values.
            AnalyticsScreenContent(
                scrollState = scrollState,
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                onOpenDrawer = onProfile,
                onBack = onBack,
                driverState = rememberUpdatedState(driver),
                activeVehicleState = rememberUpdatedState(activeVehicle),
                monthYearText = monthLabel,
                selectedCalendarState = selectedMonthState,
                monthlyNet = income - expenses,
                monthlyIncome = income,
                monthlyExpense = expenses,
                showBucketSettingsSheetState = showBucketSheetState,
                bucketBalancesState = rememberUpdatedState(bucketBalances),
                monthlyTransactions = monthTransactions,
                onVehicleClick = { showVehicleSheet = true }
            )(padding)
        }
    }
    
    // Drawn after the Scaffold so the sheet covers the screen. The new percentages go to the view
    // model together with the context before the flag is cleared.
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
        // Arguments are positional: the vehicle list, the active id (null when there is no active
        // vehicle), the dismiss callback and the selection callback, so their order must match the
        // function's parameters.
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
    // A zero balance counts as positive and gets the green amount colour.
    val isPositive = balance >= 0
    // Progress is measured against a target of LKR 50,000
    val maxTarget = 50000.0
    // The fraction is clamped so the bar always shows at least a sliver: 12,500 gives 0.25, 80,000
    // gives 1.6 and is capped at 1, and -3,000 gives -0.06 and is raised to 0.05.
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
                // weight(1f) lets the title block take the space that remains, so it gives way
                // before the balance on the right does.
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
                        // toInt() truncates, so an allocation of 33.9 is shown as 33%.
                        Text(
                            text = "Allocation: ${percent.toInt()}%",
                            color = barColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // The grouping comma and two decimals follow Locale.US: 1234567.891 becomes "LKR
                // 1,234,567.89" and a negative balance becomes "LKR -1,234.50". No wrapping and a
                // single line keep the amount whole.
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
