/*
 * Renders a month's analytics for one driver as a single vertically scrolling column: a header, a
 * month navigator, a net, income and expense summary, three bucket cards and a per-category
 * expense breakdown. The class takes every value and state holder it needs through its
 * constructor, and invoking it with the scaffold's inner padding emits the layout. State holders
 * are read inside the composition, so changes to them recompose the screen. Plain values such as
 * monthlyNet and monthlyTransactions stay fixed for the life of an instance. The bucket settings
 * sheet is only requested here, by setting a shared MutableState that this code never reads back.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welberen.R
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle
import java.util.Calendar

/**
 * Makes the screen callable like a function. onBack stays nullable and is handed unchanged to
 * ScreenHeader.
 */
internal class AnalyticsScreenContent(
    private val scrollState: ScrollState,
    private val isDarkMode: Boolean,
    private val onDarkModeChange: (Boolean) -> Unit,
    private val onOpenDrawer: () -> Unit,
    private val onBack: (() -> Unit)?,
    private val driverState: State<Driver?>,
    private val activeVehicleState: State<Vehicle?>,
    private val monthYearText: String,
    private val selectedCalendarState: MutableState<Calendar>,
    private val monthlyNet: Double,
    private val monthlyIncome: Double,
    private val monthlyExpense: Double,
    private val showBucketSettingsSheetState: MutableState<Boolean>,
    private val bucketBalancesState: State<BucketBalances>,
    private val monthlyTransactions: List<TransactionItem>,
    private val onVehicleClick: () -> Unit
) {
    /**
     * Draws the whole screen from the constructor fields; innerPadding is the only input given at
     * call time.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // padding comes before verticalScroll in the chain, so the scrolling area is inset by
        // innerPadding rather than the padding scrolling away with the content.
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(18.dp), // Evenly spaced layout sections
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading .value here subscribes this Column's content to driver and vehicle changes,
            // so a new driver or vehicle recomposes it.
            val driver = driverState.value
            val activeVehicle = activeVehicleState.value

            // While no driver is loaded, the header shows the literal fallback name "Driver".
            ScreenHeader(
                title = stringResource(R.string.smart_bucket_analytics_title),
                subtitle = stringResource(R.string.monthly_ledger_subtitle),
                driverName = driver?.name ?: "Driver",
                activeVehicle = activeVehicle,
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                onOpenDrawer = onOpenDrawer,
                onVehicleClick = onVehicleClick,
                onBack = onBack
            )

            // Content sections with uniform horizontal margins
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Month Year Navigator Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    // Gets the MutableState holder itself, not its current Calendar, so anything
                    // it does with the month acts on the caller's state.
                    MonthYearContent(monthYearText, selectedCalendarState)
                }

                // Monthly Net Summary Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Unspecified),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    // The three totals are the values fixed when this instance was built, while
                    // the active vehicle goes in as a live holder.
                    SummaryContent(
                        monthlyNet,
                        activeVehicleState,
                        monthlyIncome,
                        monthlyExpense
                    )
                }

                // Money Manager Buckets
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.smart_bucket_money_manager),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Only sets the flag to true; nothing in this screen resets it.
                    TextButton(onClick = { showBucketSettingsSheetState.value = true }) {
                        ManageBucketsLabel()
                    }
                }

                // Read once so all three bucket cards render from the same BucketBalances
                // snapshot.
                val balances = bucketBalancesState.value
                BucketFillCard(
                    stringResource(R.string.bucket_investment_title),
                    "📈",
                    balances.investmentPercent,
                    balances.investmentBalance,
                    stringResource(R.string.bucket_investment_desc),
                    Color(0xFF10B981)
                )
                BucketFillCard(
                    stringResource(R.string.bucket_savings_title),
                    "🏦",
                    balances.savingPercent,
                    balances.savingBalance,
                    stringResource(R.string.bucket_savings_desc),
                    Color(0xFF38BDF8)
                )
                BucketFillCard(
                    stringResource(R.string.bucket_personal_title),
                    "👤",
                    balances.personalPercent,
                    balances.personalBalance,
                    stringResource(R.string.bucket_personal_desc),
                    Color(0xFFF59E0B)
                )

                Text(
                    text = stringResource(R.string.monthly_expense_breakdown),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                // Category keys are hard-coded English words, not string resources; list order
                // sets the order of the breakdown cards.
                val expenseCategories = listOf(
                    "Fuel" to "⛽",
                    "Service" to "🛠️",
                    "Insurance" to "🛡️",
                    "Personal" to "👤",
                    "Food & Tea" to "☕",
                    "Maintenance" to "🔧"
                )
                // For each category, adds up this month's expense transactions whose title
                // contains the key as a substring, ignoring case. Income is skipped. For example,
                // expenses titled "Fuel refill" (500.0) and "fuel top-up" (300.0) give Fuel 800.0.
                // A title matching two keys, such as "Fuel service", is counted under both Fuel
                // and Service.
                expenseCategories.forEach { (cat, icon) ->
                    // Sum of this month's expenses whose title mentions the category
                    val catExpense = monthlyTransactions.filter { !it.isIncome && it.title.contains(cat, ignoreCase = true) }.sumOf { it.amount }
                    // A category only gets a card when its sum is positive. Categories with no
                    // match, or a zero or negative total, are left out. Transactions that match no
                    // key appear in no card.
                    if (catExpense > 0.0) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface
                            )
                        ) {
                            // Gets the already computed sum together with the icon and key of the
                            // current pair.
                            ExpenseCategoryContent(catExpense, icon, cat)
                        }
                    }
                }

                // Bottom spacer
                Spacer(modifier = Modifier.height(110.dp))
            }
        }
    }
}
