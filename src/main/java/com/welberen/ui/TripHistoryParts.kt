/*
 * Builds the trip history screen's pieces: a summary row, vehicle filter chips, trip cards, an
 * empty-list message and a receipt bottom sheet. The receipt sheet turns one Trip into ReceiptData
 * once per composition, shows it through ReceiptRow, and on its button passes that same data to
 * PdfReceiptGenerator. The resulting file is then shared through FileProvider and a chooser. The
 * hms and format helpers are shared by cards and receipt so both show times alike, and amounts go
 * through lkr from the wallet parts so money reads the same on both screens.
 */
package com.welberen.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.welberen.R
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.util.PdfReceiptGenerator
import com.welberen.util.ReceiptData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Revenue, fares, selected chips and the share button all take this tone.
 */
private val Emerald = Color(0xFF10B981)


/**
 * Splits a second count into hours, minutes and seconds by integer division; 3725 gives
 * "01:02:05". Hours never wrap at a day, so 90000 gives "25:00:00", and a value above 99 hours
 * just widens the field.
 */
private fun hms(seconds: Long) = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * A fresh SimpleDateFormat is made per call, since that class keeps mutable state. It formats in
 * the device's default time zone, and Locale.US keeps month names and AM/PM in English whatever
 * the phone language.
 */
private fun format(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(time))

/** Trips, distance and revenue of the listed trips. */
@Composable
internal fun TripSummary(trips: List<Trip>, totalKm: Double, totalRevenue: Double) {
    // Only the trip count comes from the list; distance and revenue totals come from the caller,
    // so they can differ from the shown trips if the caller sums another set.
    Row(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        SummaryCell(stringResource(R.string.history_trips), trips.size.toString())
        SummaryCell(stringResource(R.string.history_distance), String.format(Locale.US, "%.1f km", totalKm))
        SummaryCell(stringResource(R.string.history_revenue), "LKR ${lkr(totalRevenue)}", Emerald)
    }
}

/**
 * weight(1f) gives each of the three cells an equal third of the row width, centred, with the
 * value kept to one line.
 */
@Composable
private fun RowScope.SummaryCell(label: String, value: String, tone: Color = Color.White) {
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(value, color = tone, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/**
 * Both history chip kinds share these colors, so a selected chip shows black text on the emerald
 * tone.
 */
@Composable
private fun HistoryChip(selected: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp, maxLines = 1) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Emerald, selectedLabelColor = Color.Black)
    )
}

/**
 * Selected exactly when no vehicle id is chosen, that is, when the history is unfiltered.
 */
@Composable
internal fun AllVehiclesChip(selectedId: Long?, onSelect: () -> Unit) =
    HistoryChip(selectedId == null, stringResource(R.string.history_all_vehicles), onSelect)

/**
 * Selected when the chosen id equals this vehicle's id; the tap reports that id, not the whole
 * vehicle.
 */
@Composable
internal fun VehicleFilterChip(vehicle: Vehicle, selectedId: Long?, onSelect: (Long) -> Unit) =
    HistoryChip(selectedId == vehicle.id, "${vehicle.vehicleType.emoji} ${vehicle.nickname}") { onSelect(vehicle.id) }

@Composable
internal fun EmptyTripsMessage() {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🛺", fontSize = 32.sp)
        Text(stringResource(R.string.history_no_trips), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** One trip: date, distance, duration and plate, and its fare; a tap opens the receipt. */
@Composable
internal fun TripHistoryCardItem(trip: Trip, isDarkMode: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (isDarkMode) Color(0xFF1E293B) else Color.White,
        shadowElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Uses a 12-hour clock with AM/PM, unlike the wallet rows, which use 24-hour time.
                Text(
                    format("dd MMM yyyy, hh:mm a", trip.date),
                    color = if (isDarkMode) Color(0xFFF8FAFC) else Color(0xFF1E293B),
                    fontWeight = FontWeight.Bold
                )
                // Blank parts are dropped before joining, so a trip without a plate shows "3.50 km
                // · 00:12:00" with no trailing separator; the distance and duration parts are
                // never blank.
                Text(
                    listOf(String.format(Locale.US, "%.2f km", trip.distanceKm), hms(trip.durationSeconds), trip.vehicleNumber)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
            }
            Text("LKR ${lkr(trip.amount)}", color = Emerald, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** The trip's receipt; its button writes the PDF receipt and offers it to share. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripReceiptModalBottomSheet(trip: Trip, driverName: String, vehicleNumber: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Fractional hours feed the average speed: 1800 s is 0.5 h, so 15 km gives 30 km/h, and a zero
    // duration gives 0.0 instead of a division by zero.
    val hours = trip.durationSeconds / 3600.0
    // The sheet and the PDF read the same ReceiptData, so the two always show the same figures.
    val data = ReceiptData(
        date = format("dd MMM yyyy", trip.date),
        driverName = driverName,
        vehicleNumber = vehicleNumber,
        distanceKm = trip.distanceKm,
        totalTimeFormatted = hms(trip.durationSeconds),
        startTime = format("hh:mm a", trip.startTime),
        endTime = format("hh:mm a", trip.endTime),
        waitingMinutes = trip.waitingDurationSeconds / 60,
        waitingFare = trip.waitingFare,
        tollFees = trip.tollFees,
        parkingFees = trip.parkingFees,
        averageSpeedKmH = if (hours > 0) trip.distanceKm / hours else 0.0,
        totalFare = trip.amount
    )
    // stringResource is composable and cannot run inside onClick, so the title is read here and
    // captured by the click lambda.
    val shareTitle = stringResource(R.string.history_share_receipt)
    // Skipping the partly expanded state makes the sheet open fully at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF0F172A)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.history_receipt_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            ReceiptRow(stringResource(R.string.history_receipt_date), data.date)
            ReceiptRow(stringResource(R.string.history_receipt_driver), data.driverName)
            ReceiptRow(stringResource(R.string.history_receipt_vehicle), data.vehicleNumber)
            ReceiptRow(stringResource(R.string.history_distance), String.format(Locale.US, "%.2f km", data.distanceKm))
            ReceiptRow(stringResource(R.string.history_receipt_duration), data.totalTimeFormatted)
            // Waiting fare always shows, even at zero, while tolls and parking rows appear only
            // when above zero.
            ReceiptRow(stringResource(R.string.history_receipt_waiting), "LKR ${lkr(data.waitingFare)}")
            if (data.tollFees > 0) ReceiptRow(stringResource(R.string.history_receipt_tolls), "LKR ${lkr(data.tollFees)}")
            if (data.parkingFees > 0) ReceiptRow(stringResource(R.string.history_receipt_parking), "LKR ${lkr(data.parkingFees)}")
            HorizontalDivider(color = Color(0xFF334155))
            ReceiptRow(stringResource(R.string.history_receipt_total), "LKR ${lkr(data.totalFare)}", Emerald)
            // The PDF is written on the click itself, on the main thread. The URI authority must
            // match a FileProvider declared as packageName plus ".fileprovider", or getUriForFile
            // throws. The read-permission flag lets the chosen app open the content URI, and
            // NEW_TASK lets the chooser start from any context.
            Button(
                onClick = {
                    val file = PdfReceiptGenerator.generatePdf(context, data)
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, shareTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Emerald)
            ) {
                Text(shareTitle, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * SpaceBetween pins the label to the left edge and the value to the right.
 */
@Composable
private fun ReceiptRow(label: String, value: String, tone: Color = Color.White) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 13.sp)
        Text(value, color = tone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
