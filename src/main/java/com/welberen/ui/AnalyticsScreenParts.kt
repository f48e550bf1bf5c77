/*
 * Draws parts of the analytics screen from values its caller has already computed. These are a
 * month picker that writes a new Calendar into shared state, a summary card of net, income and
 * expense, the manage-buckets label, and one row per expense category. Every amount goes through
 * lkr and is prefixed with LKR. Only the net figure switches colour by sign. Apart from the month
 * picker's write, these functions only read the state they are given.
 */
package com.welberen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import com.welberen.data.local.entity.Vehicle
import java.util.Calendar
import java.util.Locale


/** Previous and next month arrows around the month label; each step sets a new Calendar instance. */
@Composable
internal fun MonthYearContent(monthYearText: String, selectedCalendarState: MutableState<Calendar>) {
    // Cloning matters: changing the same Calendar in place would leave the state holding an equal
    // object, so no recomposition would follow. add rolls the year, so stepping back from January
    // lands on December of the year before.
    fun step(months: Int) {
        selectedCalendarState.value = (selectedCalendarState.value.clone() as Calendar).apply { add(Calendar.MONTH, months) }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { step(-1) }, content = AnalyticsScreenLambdas.previousMonthIcon)
        Text(monthYearText, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        IconButton(onClick = { step(1) }, content = AnalyticsScreenLambdas.nextMonthIcon)
    }
}

/** The month's net on an emerald gradient, the vehicle it covers, and its income and expense. */
@Composable
internal fun SummaryContent(monthlyNet: Double, activeVehicleState: State<Vehicle?>, monthlyIncome: Double, monthlyExpense: Double) {
    // Reading .value here makes this composable recompose when the active vehicle changes.
    val vehicle = activeVehicleState.value
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color(0xFF047857), Color(0xFF0F172A))))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(stringResource(R.string.analytics_monthly_net), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Zero counts as non-negative and shows green; only a loss turns red.
        Text(
            "LKR ${lkr(monthlyNet)}",
            color = if (monthlyNet >= 0) Color(0xFF34D399) else Color(0xFFF87171),
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )
        // A null vehicle means the figures cover all vehicles, so the all-vehicles label is shown.
        Text(
            vehicle?.let { "${it.vehicleType.emoji} ${it.nickname} · ${it.vehicleNumber}" } ?: stringResource(R.string.analytics_all_vehicles),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp
        )
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            SummaryFigure(stringResource(R.string.analytics_income), monthlyIncome, Color(0xFF34D399))
            SummaryFigure(stringResource(R.string.analytics_expense), monthlyExpense, Color(0xFFF87171))
        }
    }
}

@Composable
private fun RowScope.SummaryFigure(label: String, amount: Double, tone: Color) {
    // Each figure takes weight 1f, so income and expense split the row evenly.
    Column(modifier = Modifier.weight(1f)) {
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
        Text("LKR ${lkr(amount)}", color = tone, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** The Settings icon and label of the manage-buckets button. */
@Composable
internal fun RowScope.ManageBucketsLabel() {
    // Calls the shared lambda with this RowScope as its receiver, so its icon, spacer and text lay
    // out in the caller's row.
    AnalyticsScreenLambdas.settingsButtonContent(this)
}

/** One expense category of the month: icon, name and total. */
@Composable
internal fun ExpenseCategoryContent(catExpense: Double, icon: String, cat: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.width(10.dp))
        // The weighted name takes the leftover width, which pushes the total to the row's end.
        Text(cat, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        Text("LKR ${lkr(catExpense)}", color = Color(0xFFF87171), fontWeight = FontWeight.ExtraBold)
    }
}
