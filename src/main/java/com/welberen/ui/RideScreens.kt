/*
 * Computes a ride's metered fare and shows the ride from start to logging. rideFare turns
 * distance, waiting seconds, a vehicle and the hour into a RideFare breakdown, and both
 * composables call it. ActiveRideScreen calls it on every recomposition while the tracking flows
 * in RideTrackingRepository tick. RideSummaryBottomSheet calls it once more when the fare is
 * logged. ActiveRideScreen sends pause, resume and end to RideTrackingService through the action
 * strings at the foot of the file. The summary sheet then reads the same repository flows for
 * waiting time and extra charges, so those flows must still hold the finished ride's values when
 * it opens.
 */
package com.welberen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.welberen.R
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import com.welberen.data.repository.ExtraChargeType
import com.welberen.data.repository.RideTrackingRepository
import com.welberen.service.RideTrackingService
import java.util.Calendar
import java.util.Locale

/**
 * A ride's metered fare at a vehicle's rates (or 150 / 100 per km / 300 per hour / x1.15 without
 * one), by MainScreen's rule: the base fare covers the first km, each further km costs the per-km
 * rate, each whole minute stopped costs the waiting rate, and from 22:00 to 04:59 the night
 * multiplier applies to the whole. Extra charges come on top.
 */
data class RideFare(val baseFare: Double, val distanceFare: Double, val waitingFare: Double, val nightSurcharge: Double) {
    /**
     * Sum of the four metered parts only. Extra charges are not in it, so callers add tolls and
     * parking themselves, as ActiveRideScreen and RideSummaryBottomSheet do.
     */
    val total: Double get() = baseFare + distanceFare + waitingFare + nightSurcharge
}

/**
 * Each part takes the vehicle's rate, or its fallback when vehicle is null. Worked example with no
 * vehicle, 5 km, 150 s waiting at hour 23: base 150; distance (5 - 1) × 100 = 400; waiting 300 /
 * 60 = 5 per minute × 2 whole minutes = 10; night (150 + 400 + 10) × 0.15 = 84; total 644.
 */
fun rideFare(distanceKm: Double, waitingSeconds: Long, vehicle: Vehicle?, hourOfDay: Int): RideFare {
    // No base fare until some distance is covered. At 0 km or less the base is 0, so a ride that
    // never moved shows only waiting.
    val base = if (distanceKm <= 0.0) 0.0 else vehicle?.baseFare ?: 150.0
    // The first km is inside the base fare. 0.8 km adds nothing, and 3.5 km adds 2.5 km at the
    // per-km rate.
    val distanceFare = if (distanceKm <= 1.0) 0.0 else (distanceKm - 1.0) * (vehicle?.perKmRate ?: 100.0)
    // Waiting is billed per whole minute because the Long division drops the remainder, so 119 s
    // count as one minute and 59 s as none.
    val waitingFare = ((vehicle?.waitingRatePerHour ?: 300.0) / 60.0) * (waitingSeconds / 60L)
    // Night runs from 22:00 through 04:59, with hourOfDay taken as 0–23, as Calendar.HOUR_OF_DAY
    // gives it.
    val isNight = hourOfDay >= 22 || hourOfDay < 5
    // The surcharge is the multiplier's excess over 1, applied to base, distance and waiting
    // together. A multiplier of exactly 1 gives 0.
    val night = if (isNight) (base + distanceFare + waitingFare) * ((vehicle?.nightFareMultiplier ?: 1.15) - 1.0) else 0.0
    return RideFare(base, distanceFare, waitingFare, night)
}

/**
 * Puts the currency code in front of whatever lkr returns for the amount.
 */
internal fun fareText(amount: Double): String = "LKR " + lkr(amount)

/**
 * Hours appear only from one hour up: 125 s gives 02:05, and 3725 s gives 01:02:05. Locale.US
 * keeps ASCII digits whatever the device language.
 */
internal fun clockText(seconds: Long): String = if (seconds >= 3600) {
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
} else {
    String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * The live meter of the ride under way: the fare at the active vehicle's rates, distance, time and
 * waiting from RideTrackingRepository, the vehicle and its base fare, and the extra charges.
 * Pause stops the meter, resume starts it again; ending stops it and hands over to onEndRide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveRideScreen(
    viewModel: MainViewModel,
    onEndRide: () -> Unit,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Needed by the service calls and the toast, which take an Android Context.
    val context = LocalContext.current
    // Kept as a State holder rather than a delegated value, because the holder itself is handed to
    // ActiveRideScreenFareChange. The same goes for isTracking, startMillis, activeVehicle and the
    // derived states below.
    val distanceKm = RideTrackingRepository.currentDistanceKm.collectAsStateWithLifecycle()
    val durationSeconds by RideTrackingRepository.rideDurationSeconds.collectAsStateWithLifecycle()
    val waitingSeconds by RideTrackingRepository.waitingDurationSeconds.collectAsStateWithLifecycle()
    val speedKmH by RideTrackingRepository.currentSpeedKmH.collectAsStateWithLifecycle()
    val isTracking = RideTrackingRepository.isTrackingActive.collectAsStateWithLifecycle()
    val startMillis = RideTrackingRepository.rideStartTimestampMillis.collectAsStateWithLifecycle()
    val tollFees by RideTrackingRepository.tollFees.collectAsStateWithLifecycle()
    val parkingFees by RideTrackingRepository.parkingFees.collectAsStateWithLifecycle()
    val chargeItems = RideTrackingRepository.extraChargeItems.collectAsStateWithLifecycle()
    val activeVehicle = viewModel.activeVehicle.collectAsStateWithLifecycle()
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val vehicles by viewModel.vehicles.collectAsStateWithLifecycle()
    // Whole minutes of waiting. derivedStateOf reads waitingSeconds on every tick but only
    // notifies its readers when the minute count changes.
    val waitingMinutes = remember { derivedStateOf { (waitingSeconds / 60L).toInt() } }
    // Titles of the current charges as a set, so repeated titles collapse into one entry.
    val chargeTitles = remember { derivedStateOf { chargeItems.value.map { it.title }.toSet() } }
    // A holder rather than a delegate, because it is also passed to ActiveRideScreenFareChange.
    val showFareDialog = remember { mutableStateOf(false) }
    var showVehicleCard by remember { mutableStateOf(false) }
    var showCharges by remember { mutableStateOf(false) }

    val vehicle = activeVehicle.value
    val type = vehicle?.vehicleType
    // Recomputed on each recomposition, with the hour read from the device clock at that moment. A
    // ride that crosses 22:00 starts showing the night surcharge on its next update.
    val fare = rideFare(distanceKm.value, waitingSeconds, vehicle, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
    // Tolls and parking are added after the night surcharge, so the multiplier never applies to
    // them.
    val extras = tollFees + parkingFees
    val total = fare.total + extras
    val text = if (isDarkMode) Color.White else Color(0xFF0F172A)
    val card = if (isDarkMode) Color(0xFF1E293B) else Color.White
    // Resolved here so the status text can be chosen from isTracking inside the summary call.
    val running = stringResource(R.string.ride_status_running)

    Column(
        modifier = modifier
            .background(if (isDarkMode) Color(0xFF090D16) else Color(0xFFF4F6F9))
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.ride_title), color = text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // With no driver loaded, this line stays empty.
                Text(driver?.name ?: "", color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
            // The moon is white: in light mode it sits on a dark circle.
            IconButton(
                onClick = { onDarkModeChange(!isDarkMode) },
                modifier = Modifier.testTag("RideThemeToggle").background(if (isDarkMode) Color.Transparent else Color(0xFF0F172A), CircleShape)
            ) {
                ThemeToggleIcon(isDarkMode)(currentComposer, 0)
            }
        }

        // The summary receives everything already formatted: the clocks through clockText, the
        // speed to one decimal, and the paused text when tracking is off. The total includes tolls
        // and parking, while the listed parts are the metered ones only. The extras note appears
        // only when the extras add up to more than 0. The callback receives one of the RIDE_ACTION
        // strings.
        ActiveRideScreenSummary(
            stringResource(R.string.ride_meter_title), clockText(durationSeconds), clockText(waitingSeconds), distanceKm.value,
            String.format(Locale.US, "%.1f km/h", speedKmH), if (isTracking.value) running else stringResource(R.string.ride_status_paused),
            driver?.name, startMillis.value, total, fare.distanceFare, fare.waitingFare, fare.baseFare, fare.nightSurcharge,
            if (extras > 0.0) stringResource(R.string.ride_extras_note, fareText(tollFees), fareText(parkingFees)) else null,
            { action ->
                when (action) {
                    // Pausing and resuming both go through RideTrackingService; resuming is a new
                    // startService call with the same context.
                    RIDE_ACTION_PAUSE -> RideTrackingService.pauseService(context)
                    RIDE_ACTION_RESUME -> RideTrackingService.startService(context)
                    // Ending pauses the service before onEndRide runs. Nothing in this branch
                    // clears the repository, whose waiting time and charges RideSummaryBottomSheet
                    // reads afterwards.
                    RIDE_ACTION_END -> {
                        RideTrackingService.pauseService(context)
                        onEndRide()
                    }
                }
            },
            Modifier.fillMaxWidth(), 0, 0, 0
        )(currentComposer, 0)

        // The vehicle whose rates the meter uses, with its base fare and the type switch.
        Surface(color = card, shape = RoundedCornerShape(20.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The emoji comes from the vehicle's type. Without an active vehicle, a fixed
                // string is shown instead.
                Text(
                    if (vehicle != null) "${vehicle.vehicleType.emoji} ${vehicle.nickname}" else stringResource(R.string.ride_no_vehicle),
                    color = text, fontWeight = FontWeight.Bold, fontSize = 16.sp
                )
                // The rates shown use the same fallbacks as rideFare, so with no vehicle the card
                // still matches what the meter charges.
                Text(
                    stringResource(R.string.ride_rates, fareText(vehicle?.baseFare ?: 150.0), fareText(vehicle?.perKmRate ?: 100.0), fareText(vehicle?.waitingRatePerHour ?: 300.0)),
                    color = Color(0xFF94A3B8), fontSize = 12.sp
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The vehicle card opens even when there is no vehicle, so the driver can
                    // still pick a type.
                    OutlinedButton(onClick = { showVehicleCard = true }, modifier = Modifier.testTag("RideChangeVehicle"),
                        content = { ActiveRideScreenLambdas.changeVehicleButtonLabel(this, currentComposer, 0) })
                    // Disabled when there is no vehicle, matching the condition that shows the
                    // fare dialog further down.
                    OutlinedButton(onClick = { showFareDialog.value = true }, enabled = vehicle != null,
                        modifier = Modifier.testTag("RideChangeFare"), content = { ActiveRideScreenLambdas.changeFareButtonLabel(this, currentComposer, 0) })
                }
            }
        }

        // Extra charges of this ride (toll, parking), each removable.
        Surface(color = card, shape = RoundedCornerShape(20.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row removes its charge by id through the repository. The list flow then
                // recomposes the card without that charge.
                chargeItems.value.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any type other than TOLL gets the parking mark.
                        Text(
                            "${if (item.type == ExtraChargeType.TOLL) "🛣️" else "🅿️"} ${item.title}",
                            color = text, modifier = Modifier.weight(1f), fontSize = 14.sp
                        )
                        Text(fareText(item.amount), color = text, fontSize = 14.sp)
                        IconButton(onClick = { RideTrackingRepository.removeExtraChargeItem(item.id) }) {
                            ActiveRideScreenLambdas.removeChargeIcon(currentComposer, 0)
                        }
                    }
                }
                Button(
                    onClick = { showCharges = true },
                    modifier = Modifier.fillMaxWidth().testTag("RideAddCharge"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)),
                    content = { ActiveRideScreenLambdas.addChargeButtonLabel(this, currentComposer, 0) }
                )
            }
        }
    }

    // The input holders are remembered inside this branch, so closing the sheet forgets them. Each
    // opening starts at TOLL with empty fields, and the three holders are handed to
    // ExtraChargesCardContent.
    if (showCharges) {
        val selectedType = remember { mutableStateOf(ExtraChargeType.TOLL) }
        val titleInput = remember { mutableStateOf("") }
        val amountInput = remember { mutableStateOf("") }
        ModalBottomSheet(
            onDismissRequest = { showCharges = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFF1E293B)
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                ActiveRideScreenLambdas.chargesSheetTitle(currentComposer, 0)
                ExtraChargesCardContent(selectedType, titleInput, amountInput)
            }
        }
    }

    // The card receives the total including extras and the rates with rideFare's fallbacks.
    // Dismissing it and picking a type both close it.
    if (showVehicleCard) {
        ActiveRideScreenVehicleCard(
            total, startMillis.value, vehicle?.baseFare ?: 150.0, vehicle?.perKmRate ?: 100.0, vehicle?.waitingRatePerHour ?: 300.0,
            vehicle?.nickname ?: stringResource(R.string.ride_no_vehicle), vehicle,
            { showVehicleCard = false },
            { picked: VehicleType ->
                // The rates follow the active vehicle, so picking a type makes the driver's
                // vehicle of that type the active one.
                val match = vehicles.firstOrNull { it.vehicleType == picked }
                // When several vehicles share the picked type, the first one in the list becomes
                // active.
                if (match != null) viewModel.setActiveVehicle(match.id)
                else android.widget.Toast.makeText(context, context.getString(R.string.ride_no_vehicle_of_type, picked.displayName), android.widget.Toast.LENGTH_SHORT).show()
                showVehicleCard = false
            },
            0, 0
        )(currentComposer, 0)
    }

    // type comes from vehicle, so it is null only when vehicle is. This check lets the calls below
    // use both without safe calls.
    if (showFareDialog.value && vehicle != null && type != null) {
        // Built from the type's cap and default, the vehicle's current base fare and night
        // multiplier, and the ride's live state holders. The result is called with the typed fare,
        // or with null from the default button.
        val onFareChange = ActiveRideScreenFareChange(
            context, viewModel, type.maxBaseFare(), type.defaultBaseFare, vehicle.baseFare, type.isFareCapped20Percent,
            vehicle.nightFareMultiplier, showFareDialog, activeVehicle, waitingMinutes, startMillis, isTracking,
            distanceKm, chargeTitles
        )
        // Remembered inside the branch, so each opening starts from the current base fare rounded
        // to a whole number: 152.6 shows as 153.
        var input by remember { mutableStateOf(String.format(Locale.US, "%.0f", vehicle.baseFare)) }
        AlertDialog(
            onDismissRequest = { showFareDialog.value = false },
            title = { ActiveRideScreenLambdas.fareDialogTitle(currentComposer, 0) },
            text = {
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, singleLine = true,
                    label = { ActiveRideScreenLambdas.fareFieldLabel(currentComposer, 0) },
                    modifier = Modifier.testTag("RideFareInput")
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { onFareChange(input.toDoubleOrNull()) }, enabled = input.toDoubleOrNull() != null,
                    modifier = Modifier.testTag("RideFareSave"), content = { ActiveRideScreenLambdas.saveFareLabel(currentComposer, 0) }
                )
            },
            dismissButton = {
                Row {
                    // null marks the default choice; how that choice is applied is up to
                    // ActiveRideScreenFareChange.
                    TextButton(onClick = { onFareChange(null) }) { ActiveRideScreenLambdas.defaultFareLabel(currentComposer, 0) }
                    TextButton(onClick = { showFareDialog.value = false }) { ActiveRideScreenLambdas.cancelLabel(currentComposer, 0) }
                }
            }
        )
    }
}

/**
 * The finished ride: distance, time, waiting, the metered fare and the extra charges, and the fare
 * paid (the total unless the driver enters another amount). Logging records the ride as the last
 * completed trip with its fare breakdown, then hands the amount to onLogFare.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideSummaryBottomSheet(
    distanceKm: Double,
    rideDurationSeconds: Long,
    fareCalculated: Double,
    activeVehicle: Vehicle?,
    onDismissRequest: () -> Unit,
    onLogFare: (Double) -> Unit
) {
    // Waiting time, charges and start time come from the repository rather than the parameters, so
    // they reflect what the tracking left behind for this ride.
    val waitingSeconds by RideTrackingRepository.waitingDurationSeconds.collectAsStateWithLifecycle()
    val tollFees by RideTrackingRepository.tollFees.collectAsStateWithLifecycle()
    val parkingFees by RideTrackingRepository.parkingFees.collectAsStateWithLifecycle()
    val startMillis by RideTrackingRepository.rideStartTimestampMillis.collectAsStateWithLifecycle()
    // fareCalculated is taken as given; only tolls and parking are added here.
    val total = fareCalculated + tollFees + parkingFees
    // Keyed on total, so the paid field resets to the new total whenever a charge changes it, for
    // example 644 becomes 644.00. Any edit the driver made is lost at that point.
    var paidInput by remember(total) { mutableStateOf(String.format(Locale.US, "%.2f", total)) }
    // null while the field does not parse, which keeps logging disabled.
    val paid = paidInput.toDoubleOrNull()

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0F172A)
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ActiveRideScreenLambdas.summaryTitle(currentComposer, 0)
            SummaryRow(stringResource(R.string.ride_distance), String.format(Locale.US, "%.2f km", distanceKm))
            SummaryRow(stringResource(R.string.ride_time), clockText(rideDurationSeconds))
            SummaryRow(stringResource(R.string.ride_waiting), clockText(waitingSeconds))
            SummaryRow(stringResource(R.string.ride_meter_fare), fareText(fareCalculated))
            if (tollFees > 0.0) SummaryRow(stringResource(R.string.ride_tolls), fareText(tollFees))
            if (parkingFees > 0.0) SummaryRow(stringResource(R.string.ride_parking), fareText(parkingFees))
            SummaryRow(stringResource(R.string.ride_total), fareText(total), Modifier.testTag("RideSummaryTotal"))
            OutlinedTextField(
                value = paidInput, onValueChange = { paidInput = it }, singleLine = true,
                label = { Text(stringResource(R.string.ride_fare_paid)) },
                modifier = Modifier.fillMaxWidth().testTag("RideFarePaid")
            )
            // Logging needs a parsed amount above 0. The Trip's breakdown is recomputed by
            // rideFare at the moment of logging, using the current hour, rather than taken from
            // fareCalculated. Its parts can therefore differ from that figure, and the amount can
            // differ from both if the driver typed another one. With no recorded start, now is
            // used for both start and end. With no vehicle, the trip gets id 0 and an empty
            // vehicle number.
            Button(
                onClick = {
                    val amount = paid ?: return@Button
                    val now = System.currentTimeMillis()
                    val parts = rideFare(distanceKm, waitingSeconds, activeVehicle, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
                    RideTrackingRepository.setLastCompletedTrip(
                        Trip(
                            amount = amount, date = now, vehicleId = activeVehicle?.id ?: 0L, distanceKm = distanceKm,
                            durationSeconds = rideDurationSeconds, waitingDurationSeconds = waitingSeconds,
                            baseFare = parts.baseFare, distanceFare = parts.distanceFare, waitingFare = parts.waitingFare,
                            tollFees = tollFees, parkingFees = parkingFees, nightSurcharge = parts.nightSurcharge,
                            startTime = if (startMillis > 0L) startMillis else now, endTime = now,
                            vehicleNumber = activeVehicle?.vehicleNumber ?: ""
                        )
                    )
                    onLogFare(amount)
                },
                enabled = paid != null && paid > 0.0,
                modifier = Modifier.fillMaxWidth().testTag("RideLogFare"),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                content = { ActiveRideScreenLambdas.logFareButtonLabel(this, currentComposer, 0) }
            )
            // Only closes the sheet: nothing is recorded and onLogFare is not called.
            TextButton(onClick = onDismissRequest, modifier = Modifier.fillMaxWidth(), content = { ActiveRideScreenLambdas.logLaterButtonLabel(this, currentComposer, 0) })
        }
    }
}

/**
 * modifier goes on the value text alone, so the total's test tag finds the amount rather than the
 * label.
 */
@Composable
private fun SummaryRow(label: String, value: String, modifier: Modifier = Modifier) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = modifier)
    }
}

/**
 * Action strings matched in ActiveRideScreen's callback; any other string falls through and does
 * nothing.
 */
internal const val RIDE_ACTION_PAUSE = "pause"
internal const val RIDE_ACTION_RESUME = "resume"
internal const val RIDE_ACTION_END = "end"
