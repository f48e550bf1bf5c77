/*
 * Builds the maintenance screen for the active vehicle from three view-model flows: the vehicle,
 * the driver and the service logs. serviceResets drives both the reminder check in
 * serviceReminders and the full schedule list, and nextDueKm maps each service type to the
 * vehicle's stored next mileage. Every figure shown comes from the difference between that mileage
 * and the current odometer. Tapping mark done only stores the service in the local pendingReset
 * state, which opens a confirmation dialog after the Column; confirming hands the vehicle and
 * service to viewModel.resetService and clears the state.
 */
package com.welberen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.data.local.entity.Vehicle

/** The four services, each with the interval a reset moves its next mileage on by. */
internal val serviceResets = listOf(
    PendingServiceReset("Oil Change", "🛢️", ServiceType.OIL, 3000.0),
    PendingServiceReset("Full Service", "🔧", ServiceType.FULL_SERVICE, 6000.0),
    PendingServiceReset("Tyre Change", "🛞", ServiceType.TYRE, 15000.0),
    PendingServiceReset("Tyre Rotation", "🔄", ServiceType.TYRE_ROTATION, 5000.0)
)

/**
 * The when is the function's value, so it must cover every ServiceType; a new service type needs a
 * branch here as well as an entry in serviceResets.
 */
internal fun nextDueKm(v: Vehicle, type: ServiceType): Double = when (type) {
    ServiceType.OIL -> v.nextOilChangeKm
    ServiceType.FULL_SERVICE -> v.nextFullServiceKm
    ServiceType.TYRE -> v.nextTyreChangeKm
    ServiceType.TYRE_ROTATION -> v.nextTyreRotationKm
}

/**
 * The vehicle's services within their warning distance (200 km for oil and service, 500 km for
 * tyres, as the reminder badge counts them); a service at or past its mileage is critical.
 */
internal fun serviceReminders(v: Vehicle): List<ServiceReminderItem> = serviceResets.mapNotNull { s ->
    val next = nextDueKm(v, s.serviceType)
    // Negative once the odometer passes the next mileage: with next 15000 and odometer 14850, left
    // is 150 and oil reads "Due in 150 km"; at 15120 it is -120, "Overdue by 120 km", and
    // critical.
    val left = next - v.currentMileageKm
    // Only oil and full service warn at 200 km; both tyre services warn from 500 km out.
    val warn = if (s.serviceType == ServiceType.OIL || s.serviceType == ServiceType.FULL_SERVICE) 200.0 else 500.0
    // A next mileage of 0 or less counts as unset and gives no reminder, even though left would
    // then be negative. A tyre change due at 20000 with the odometer at 19400 leaves 600 km, past
    // 500, so it is dropped.
    if (next <= 0 || left > warn) null
    else ServiceReminderItem(
        s.serviceType.name, "${s.emoji} ${s.title}",
        if (left <= 0) "Overdue by ${(-left).toInt()} km" else "Due in ${left.toInt()} km",
        isCritical = left <= 0
    )
}

/** The active vehicle's services by odometer, their reset after a service, and the service log. */
@Composable
fun MaintenanceScreen(
    viewModel: MainViewModel,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val vehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val logs by viewModel.maintenanceLogs.collectAsStateWithLifecycle()
    // Non-null means a reset is awaiting confirmation and the dialog is shown; remember keeps it
    // across recompositions only.
    var pendingReset by remember { mutableStateOf<PendingServiceReset?>(null) }
    var showRotationGuide by remember { mutableStateOf(false) }
    val text = garageTextColor(isDarkMode)
    val subtle = garageSubtleColor(isDarkMode)
    // A delegated property cannot be smart-cast, so the vehicle is copied into a local to allow
    // the null check below.
    val v = vehicle

    Column(modifier.fillMaxSize().background(if (isDarkMode) Color(0xFF020617) else Color(0xFFF1F5F9))) {
        ScreenHeader(
            title = stringResource(R.string.maintenance_title),
            subtitle = v?.let { stringResource(R.string.odometer_km, it.nickname, it.currentMileageKm.toInt()) }
                ?: stringResource(R.string.header_no_vehicle),
            driverName = driver?.name ?: "Driver",
            activeVehicle = v,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onBack = onBack
        )
        // return@Column leaves only the Column's content; the dialogs after the Column are still
        // evaluated, each handling a null vehicle itself.
        if (v == null) {
            Text(stringResource(R.string.no_vehicles_message), color = subtle, modifier = Modifier.padding(24.dp))
            return@Column
        }
        // Recomputed on every recomposition from the current vehicle, so a new odometer reading
        // updates the reminders at once.
        val due = serviceReminders(v)
        // Only entries whose vehicleId matches the active vehicle are listed, whatever else the
        // flow holds.
        val vehicleLogs = logs.filter { it.vehicleId == v.id }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (due.isNotEmpty()) item { SectionTitle(stringResource(R.string.services_due), text) }
            // The due_ prefix keeps these keys apart from the schedule items, which are keyed by
            // the bare type name; LazyColumn needs every key in one list to be unique.
            items(due, key = { "due_${it.id}" }) { r ->
                Card(
                    modifier = Modifier.fillMaxWidth().testTag("ServiceDue_${r.id}"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = (if (r.isCritical) Color(0xFFEF4444) else Color(0xFFF59E0B)).copy(alpha = 0.15f)
                    )
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(r.title, color = text, fontWeight = FontWeight.Bold)
                        Text(r.subtitle, color = if (r.isCritical) Color(0xFFEF4444) else Color(0xFFF59E0B), fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            item { SectionTitle(stringResource(R.string.service_schedule), text) }
            // The schedule always lists all four services, whether or not they are due.
            items(serviceResets, key = { it.serviceType.name }) { s ->
                val next = nextDueKm(v, s.serviceType)
                val left = next - v.currentMileageKm
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = garageCardColor(isDarkMode))
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${s.emoji} ${s.title}", color = text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Only records the choice; nothing changes until the dialog is
                            // confirmed.
                            TextButton(onClick = { pendingReset = s }, modifier = Modifier.testTag("Reset_${s.serviceType.name}")) {
                                Text(stringResource(R.string.mark_done), color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
                            }
                        }
                        // toInt truncates toward zero, so 149.9 km left shows as 149.
                        Text(stringResource(R.string.next_due_at, next.toInt(), left.toInt()), color = subtle, fontSize = 12.sp,
                            modifier = Modifier.testTag("NextDue_${s.serviceType.name}"))
                        // The bar fills as the service approaches: oil with 750 km left of 3000
                        // gives 1 - 0.25 = 0.75. More than an interval left gives a negative
                        // value, clamped to 0; overdue gives more than 1, clamped to 1.
                        LinearProgressIndicator(
                            progress = { (1 - left / s.defaultIntervalKm).toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = if (left <= 0) Color(0xFFEF4444) else Color(0xFF10B981),
                            trackColor = if (isDarkMode) Color(0xFF334155) else Color(0xFFE2E8F0)
                        )
                    }
                }
            }
            item {
                OutlinedButton(onClick = { showRotationGuide = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.tyre_rotation_guide), color = Color(0xFF10B981))
                }
            }
            item { SectionTitle(stringResource(R.string.service_log), text) }
            // The empty-log message is one item; items() then adds nothing for the empty list.
            if (vehicleLogs.isEmpty()) item { Text(stringResource(R.string.no_service_log), color = subtle, fontSize = 13.sp) }
            items(vehicleLogs, key = { it.id }) { log ->
                Row(
                    Modifier.fillMaxWidth().background(garageCardColor(isDarkMode), RoundedCornerShape(14.dp)).padding(12.dp)
                        .testTag("ServiceLog_${log.id}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(log.serviceEmoji, fontSize = 20.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(log.serviceTitle, color = text, fontWeight = FontWeight.SemiBold)
                        // Each line shows the service date, the odometer at the service and the
                        // mileage it set as next due, all truncated to whole kilometres.
                        Text(stringResource(R.string.log_line, formatDate(log.serviceDateMillis), log.odometerKm.toInt(), log.nextDueKm.toInt()),
                            color = subtle, fontSize = 11.sp)
                    }
                }
            }
        }
    }

    // Composed outside the Column so it sits over the whole screen; with no vehicle the mileage
    // falls back to 0.
    pendingReset?.let { r ->
        val at = v?.currentMileageKm ?: 0.0
        AlertDialog(
            onDismissRequest = { pendingReset = null },
            title = { Text(stringResource(R.string.reset_service_title, r.title)) },
            text = { Text(stringResource(R.string.reset_service_text, at.toInt(), (at + r.defaultIntervalKm).toInt())) },
            confirmButton = {
                TextButton(onClick = {
                    v?.let { viewModel.resetService(it, r) }
                    pendingReset = null
                }, modifier = Modifier.testTag("ConfirmReset")) { Text(stringResource(R.string.garage_confirm)) }
            },
            dismissButton = { TextButton(onClick = { pendingReset = null }) { Text(stringResource(R.string.garage_cancel)) } }
        )
    }
    // The guide needs the vehicle's type, so it stays hidden without a vehicle even when the flag
    // is set.
    if (showRotationGuide && v != null) {
        TyreRotationGuideDialog(type = v.vehicleType, isDarkMode = isDarkMode, onDismiss = { showRotationGuide = false })
    }
}

@Composable
private fun SectionTitle(title: String, color: Color) {
    Text(title, color = color, fontWeight = FontWeight.Bold, fontSize = 16.sp)
}
