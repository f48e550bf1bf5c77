/*
 * Builds the home tab from the state flows of MainViewModel: each figure is collected with
 * collectAsStateWithLifecycle, formatted by homeAmount and laid out in cards, while two saveable
 * flags open the reminders sheet and the vehicle switcher. serviceReminders turns the active
 * vehicle's mileage into service items, and RemindersBottomSheet lists them with upcoming hires
 * and expiring documents, whose rows come from ScheduledHireItem and VehicleDocumentItem. Every
 * link in the sheet goes through DismissAndNavigate with the sheet's dismiss callback and a tab
 * switch built from onTabChange. The two content composables at the end draw the body of a hire or
 * document card together with its buttons.
 */
package com.welberen.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.MainTab
import com.welberen.R
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Uses a fixed LKR prefix with comma grouping and two decimals, so 1234.5 gives "LKR 1,234.50" and
 * -20 gives "LKR -20.00"; Locale.US keeps these separators the same whatever the device locale is.
 */
private fun homeAmount(amount: Double) = "LKR " + String.format(Locale.US, "%,.2f", amount)

/**
 * The home tab: today's figures and the daily target of the active vehicle, the next hire within
 * 24 hours, and the reminders badge with its sheet. A new homeResetTrigger scrolls back to the top.
 * currentTab is the tab the frame shows; the sheet's links change it through onTabChange.
 */
@Composable
fun DashboardScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onOpenDrawer: () -> Unit,
    onOpenAnalytics: () -> Unit,
    onTabChange: (MainTab) -> Unit,
    currentTab: MainTab,
    homeResetTrigger: Int,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onStartRideClick: () -> Unit
) {
    // Each flow is collected only while the lifecycle is at least started, and any new value
    // recomposes the whole screen.
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val vehicles by viewModel.vehicles.collectAsStateWithLifecycle()
    val activeVehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    val todayIncome by viewModel.todayIncome.collectAsStateWithLifecycle()
    val todayExpenses by viewModel.todayExpenses.collectAsStateWithLifecycle()
    val netProfitToday by viewModel.netProfitToday.collectAsStateWithLifecycle()
    val monthToDateIncome by viewModel.monthToDateIncome.collectAsStateWithLifecycle()
    val netTargetIncomeToday by viewModel.netTargetIncomeToday.collectAsStateWithLifecycle()
    // target supplies the daily target figure, its progress fraction, its cost parts and the
    // remaining operating days shown in the target card.
    val target by viewModel.dynamicDailyTargetState.collectAsStateWithLifecycle()
    val emptyReturnLoss by viewModel.emptyReturnLossToday.collectAsStateWithLifecycle()
    val nextHire by viewModel.nextScheduledHire.collectAsStateWithLifecycle()
    val upcomingHires by viewModel.upcomingHiresWithCustomer.collectAsStateWithLifecycle()
    val expiringDocuments by viewModel.expiringDocuments.collectAsStateWithLifecycle()
    val reminderCount by viewModel.reminderCount.collectAsStateWithLifecycle()

    // rememberSaveable keeps an open sheet open across configuration changes, because a Boolean
    // can be stored in the saved state.
    var showReminders by rememberSaveable { mutableStateOf(false) }
    var showVehicleSwitcher by rememberSaveable { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Keyed on homeResetTrigger, the effect restarts whenever the value changes and animates back
    // to the top; it also runs once on first composition, when the scroll is already at 0.
    LaunchedEffect(homeResetTrigger) { scrollState.animateScrollTo(0) }

    // Cards and text follow isDarkMode, while the today card keeps its dark fill and light text in
    // both modes.
    val cardColor = if (isDarkMode) Color(0xFF1E293B) else Color.White
    val textPrimary = if (isDarkMode) Color(0xFFF8FAFC) else Color(0xFF1E293B)
    val textSecondary = if (isDarkMode) Color(0xFF94A3B8) else Color(0xFF64748B)

    // Modifier order matters here: the background is drawn behind the scrolling content, and the
    // bottom padding sits inside the scroll, leaving 110 dp of space after the start-ride button
    // at the end.
    Column(
        // In light mode the home paints the light background of the other tabs over the dark frame.
        modifier = modifier.background(if (isDarkMode) Color.Transparent else Color(0xFFF1F5F9)).verticalScroll(scrollState).padding(bottom = 110.dp).testTag("DashboardScreen"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The subtitle date is formatted anew on each recomposition with Locale.US, so day and
        // month names stay in English, and the name falls back to "Driver" while driver is still
        // null.
        ScreenHeader(
            title = stringResource(R.string.app_name),
            subtitle = SimpleDateFormat("EEEE, dd MMM yyyy", Locale.US).format(Date()),
            driverName = driver?.name ?: "Driver",
            activeVehicle = activeVehicle,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onVehicleClick = { showVehicleSwitcher = true }
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The weighted title takes the free width, which pushes the analytics and reminders
            // buttons to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.home_today_title), color = textPrimary, fontWeight = FontWeight.ExtraBold,
                    fontSize = 18.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = onOpenAnalytics, modifier = Modifier.testTag("OpenAnalytics")) {
                    Icon(Icons.Default.BarChart, stringResource(R.string.smart_bucket_analytics_title), tint = Color(0xFF10B981))
                }
                IconButton(onClick = { showReminders = true }, modifier = Modifier.testTag("RemindersBell")) {
                    // The badge slot draws nothing when reminderCount is zero or below, so the
                    // bell shows no empty badge.
                    BadgedBox(badge = {
                        if (reminderCount > 0) Badge { Text("$reminderCount", Modifier.testTag("ReminderBadge")) }
                    }) {
                        Icon(Icons.Default.Notifications, stringResource(R.string.home_reminders_title), tint = Color(0xFFF59E0B))
                    }
                }
            }

            // The next-hire card appears only while nextHire is non-null; otherwise nothing takes
            // its place in the column.
            nextHire?.let { NextHireCard(it, cardColor, textPrimary, textSecondary) }

            // Today's figures
            Card(
                modifier = Modifier.fillMaxWidth().testTag("TodayCard"),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A))
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.home_net_profit_today), color = Color(0xFF94A3B8), fontSize = 12.sp)
                    // Zero or more is shown in green and a loss in red, so exactly 0.00 counts as
                    // green.
                    Text(homeAmount(netProfitToday), color = if (netProfitToday >= 0) Color(0xFF10B981) else Color(0xFFEF4444),
                        fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("NetProfitToday"))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // weight(1f) on both figures splits each row into two equal halves
                        // whatever the length of the amounts.
                        Figure(stringResource(R.string.home_income_today), homeAmount(todayIncome), Color(0xFF34D399), Modifier.weight(1f))
                        Figure(stringResource(R.string.home_expenses_today), homeAmount(todayExpenses), Color(0xFFF87171), Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Figure(stringResource(R.string.home_month_to_date), homeAmount(monthToDateIncome), Color.White,
                            Modifier.weight(1f))
                        Figure(stringResource(R.string.home_empty_return_loss), homeAmount(emptyReturnLoss), Color(0xFFF59E0B), Modifier.weight(1f))
                    }
                }
            }

            // Daily target
            Card(
                modifier = Modifier.fillMaxWidth().testTag("DailyTargetCard"),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = cardColor),
                border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f))
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.home_daily_target), color = textPrimary, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        Text(homeAmount(target.dynamicDailyTarget), color = Color(0xFF10B981), fontWeight = FontWeight.ExtraBold)
                    }
                    // The bar takes progressPercent as a fraction between 0 and 1.
                    LinearProgressIndicator(
                        progress = { target.progressPercent },
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                        color = Color(0xFF10B981),
                        trackColor = if (isDarkMode) Color(0xFF334155) else Color(0xFFE2E8F0)
                    )
                    // The same fraction times 100, truncated by toInt, fills the percentage, so
                    // 0.427 shows as 42 next to the net target income.
                    Text(stringResource(R.string.home_target_progress, (target.progressPercent * 100).toInt(), homeAmount(netTargetIncomeToday)),
                        color = textSecondary, fontSize = 12.sp)
                    TargetPart(stringResource(R.string.home_target_fixed), homeAmount(target.dailyFixedCost), textSecondary)
                    TargetPart(stringResource(R.string.home_target_fuel), homeAmount(target.dailyFuelBuffer), textSecondary)
                    TargetPart(stringResource(R.string.home_target_maintenance), homeAmount(target.dailyMaintenanceReserve), textSecondary)
                    TargetPart(stringResource(R.string.home_target_required), homeAmount(target.totalDailyRequiredExpenses), textSecondary)
                    TargetPart(stringResource(R.string.home_target_adjustment), homeAmount(target.dailyAdjustment), textSecondary)
                    // The remaining days are an integer count, shown without the amount format.
                    TargetPart(stringResource(R.string.home_target_days_left), "${target.remainingOperatingDays}", textSecondary)
                }
            }

            Button(
                onClick = onStartRideClick,
                modifier = Modifier.fillMaxWidth().height(54.dp).testTag("HomeStartRide"),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Icon(Icons.Default.PlayArrow, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.home_start_ride), fontWeight = FontWeight.Bold)
            }
        }
    }

    // Both sheets are drawn outside the scrolling column and only while their flag is true; each
    // dismiss callback clears its flag so the sheet leaves composition.
    if (showReminders) {
        // The service items are worked out again from activeVehicle on every recomposition, so
        // they follow the latest mileage.
        RemindersBottomSheet(
            upcomingHires = upcomingHires,
            expiringDocuments = expiringDocuments,
            services = serviceReminders(activeVehicle),
            onDismiss = { showReminders = false },
            onTabChange = onTabChange
        )
    }
    if (showVehicleSwitcher) {
        // Arguments are positional: the vehicles, the id of the active vehicle (null when none),
        // the dismiss callback and the selection callback.
        QuickVehicleSwitcherBottomSheet(
            vehicles,
            activeVehicle?.id,
            { showVehicleSwitcher = false },
            { id ->
                viewModel.setActiveVehicle(id)
                // After a pick the active vehicle is changed first, then the sheet is closed.
                showVehicleSwitcher = false
            }
        )
    }
}

/**
 * One labelled amount in the today card; the label keeps a fixed grey while the caller picks the
 * value colour.
 */
@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 11.sp)
        Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

/**
 * One line of the target breakdown, with the label taking the free width so the values line up on
 * the right.
 */
@Composable
private fun TargetPart(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = color, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The time uses a 12-hour clock with AM or PM, and the line joins the resolved client name with
 * that date.
 */
@Composable
private fun NextHireCard(hire: ScheduledHireWithCustomer, cardColor: Color, textPrimary: Color, textSecondary: Color) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("NextHireCard"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        border = BorderStroke(1.dp, Color(0xFFF59E0B).copy(alpha = 0.5f))
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(stringResource(R.string.home_next_hire), color = Color(0xFFF59E0B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(hire.scheduledHire.title, color = textPrimary, fontWeight = FontWeight.Bold)
            Text("${hire.resolvedClientName} · " + SimpleDateFormat("dd MMM, hh:mm a", Locale.US)
                .format(Date(hire.scheduledHire.timestampInMillis)), color = textSecondary, fontSize = 12.sp)
        }
    }
}

/** The active vehicle's services that reminderCount counts, with the same distances before due. */
internal fun serviceReminders(v: Vehicle?): List<ServiceReminderItem> {
    // No vehicle gives no service items, so the section and its header are left out of the sheet.
    if (v == null) return emptyList()
    // Each entry pairs a due mileage with a lead distance; an entry is kept when the due mileage
    // is above 0 and the current mileage has reached due minus lead, and it is critical once the
    // due mileage itself is reached. With an oil change due at 50,000 km, 49,850 km is shown but
    // not critical, 49,700 km is left out, and 50,000 km is critical; a due value of 0 or below is
    // always skipped.
    return listOf(
        Triple("oil", "Oil change", v.nextOilChangeKm to 200),
        Triple("service", "Full service", v.nextFullServiceKm to 200),
        Triple("tyres", "Tyre change", v.nextTyreChangeKm to 500)
    ).filter { (_, _, due) -> due.first > 0 && v.currentMileageKm >= due.first - due.second }
        .map { (id, title, due) ->
            ServiceReminderItem(
                id = id,
                title = title,
                subtitle = String.format(Locale.US, "Due at %,.0f km · now %,.0f km", due.first, v.currentMileageKm),
                isCritical = v.currentMileageKm >= due.first
            )
        }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RemindersBottomSheet(
    upcomingHires: List<ScheduledHireWithCustomer>,
    expiringDocuments: List<VehicleDocument>,
    services: List<ServiceReminderItem>,
    onDismiss: () -> Unit,
    onTabChange: (MainTab) -> Unit
) {
    val context = LocalContext.current
    // Keyed on onTabChange, the two navigation lambdas keep the same instance across
    // recompositions until the callback itself changes.
    val toPlanner = remember(onTabChange) { { onTabChange(MainTab.PLANNER) } }
    val toGarage = remember(onTabChange) { { onTabChange(MainTab.GARAGE) } }
    // These row builders are made anew on each recomposition and called per row as hireItem(this,
    // index), with the lazy item scope and an index into the list they were built from.
    val hireItem = ScheduledHireItem(upcomingHires, onDismiss, toPlanner, context)
    val documentItem = VehicleDocumentItem(expiringDocuments, onDismiss, toGarage)
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("RemindersSheet"),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The title row is always present, even when there are no reminders.
            item { Text(stringResource(R.string.home_reminders_title), fontWeight = FontWeight.ExtraBold, fontSize = 20.sp) }
            // The empty message shows only when all three lists are empty; any non-empty list adds
            // its own labelled section.
            if (upcomingHires.isEmpty() && expiringDocuments.isEmpty() && services.isEmpty()) {
                item { Text(stringResource(R.string.home_reminders_empty), color = Color(0xFF94A3B8)) }
            }
            if (upcomingHires.isNotEmpty()) {
                item { UpcomingHiresHeader(upcomingHires) }
                // Hire and document rows are added by count without keys, so the list identifies
                // them by position alone.
                items(upcomingHires.size) { index -> hireItem(this, index) }
            }
            if (expiringDocuments.isNotEmpty()) {
                item { SectionLabel(stringResource(R.string.home_expiring_documents, expiringDocuments.size), Color(0xFFEF4444)) }
                items(expiringDocuments.size) { index -> documentItem(this, index) }
            }
            if (services.isNotEmpty()) {
                item { SectionLabel(stringResource(R.string.home_services_due, services.size), Color(0xFF38BDF8)) }
                // Services are keyed by id, and the ids are the three fixed strings from
                // serviceReminders, so the keys stay unique as LazyColumn needs; a critical item
                // gets a red tint, any other a blue one.
                items(services, key = { it.id }) { s ->
                    Surface(
                        onClick = { DismissAndNavigate(onDismiss, toGarage) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (s.isCritical) Color(0xFFEF4444).copy(alpha = 0.12f) else Color(0xFF38BDF8).copy(alpha = 0.12f),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text(s.title, fontWeight = FontWeight.Bold)
                            Text(s.subtitle, fontSize = 12.sp, color = Color(0xFF94A3B8))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String, color: Color) {
    // Shared header for the document and service sections, drawn in the colour each section passes
    // and with wider letter spacing.
    Text(text, color = color, fontWeight = FontWeight.Bold, fontSize = 14.sp, letterSpacing = 1.sp)
}

/** A hire card's body: what, who and when; call the client (when a phone is known) or open the planner. */
@Composable
internal fun ColumnScope.RemindersBottomSheetHireContent(
    sh: ScheduledHire,
    name: String,
    dateStr: String,
    onDismiss: () -> Unit,
    onNavigateToHirePlanner: () -> Unit,
    phone: String,
    context: Context
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(sh.title, fontWeight = FontWeight.Bold)
        Text("$name · $dateStr", fontSize = 12.sp, color = Color(0xFF94A3B8))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The call button is left out when the phone is empty or only whitespace, leaving just
            // the planner link.
            if (phone.isNotBlank()) {
                OutlinedButton(onClick = { DialClient(phone, context) }, modifier = Modifier.testTag("DialClient")) {
                    Icon(Icons.Default.Call, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.home_call_client))
                }
            }
            TextButton(onClick = { DismissAndNavigate(onDismiss, onNavigateToHirePlanner) }) {
                Text(stringResource(R.string.home_open_planner), color = Color(0xFFF59E0B))
            }
        }
    }
}

/** A document card's body: title, number, expiry and days left, with a link to the garage. */
@Composable
internal fun ColumnScope.RemindersBottomSheetDocumentContent(
    doc: VehicleDocument,
    daysLeft: Int,
    dateStr: String,
    onDismiss: () -> Unit,
    onNavigateToGarage: () -> Unit
) {
    // The weighted column takes the free width, keeping the garage button at the end of the row.
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(doc.title, fontWeight = FontWeight.Bold)
            Text("${doc.documentNumber} · $dateStr", fontSize = 12.sp, color = Color(0xFF94A3B8))
            // A negative daysLeft shows the expired text; 0 and above show the days-left text, so
            // a document expiring today reads as 0 days left.
            Text(
                if (daysLeft < 0) stringResource(R.string.home_doc_expired)
                else stringResource(R.string.home_doc_days_left, daysLeft),
                fontSize = 12.sp, color = Color(0xFFEF4444), fontWeight = FontWeight.SemiBold
            )
        }
        TextButton(onClick = { DismissAndNavigate(onDismiss, onNavigateToGarage) }) {
            Text(stringResource(R.string.home_open_garage), color = Color(0xFF10B981))
        }
    }
}
