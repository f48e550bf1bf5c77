/*
 * Supplies pieces of the ride meter screen: handleFareChange checks and saves a new base fare,
 * while activeRideSummaryContent and vehicleCardContent build the meter card and the vehicle-type
 * sheet as composable lambdas run directly on a Composer the caller passes in. Values flow in as
 * plain arguments, and user actions flow out only through callbacks: onClick with a RIDE_ACTION_*
 * string, onSelect with a VehicleType, onDismiss. The *Block values hold the small labels, titles
 * and icons that ActiveRideScreenLambdas runs; button labels go through RowBlock so they can be
 * passed as RowScope functions. Both content functions require a non-null composer and throw
 * otherwise.
 */
package com.welberen.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The base fare change of ActiveRideScreen, as ActiveRideScreenFareChange hands it on: a null fare
 * restores the vehicle type's default base fare. A fare of 0 or less, or above the cap of a capped
 * type, is refused with a message and the dialog stays open; otherwise the active vehicle keeps the
 * new base fare (its rates price the ride) and the dialog closes. The piece also hands over the
 * night multiplier and the meter's states, which the change does not need.
 */
@Suppress("UNUSED_PARAMETER")
internal fun handleFareChange(
    context: Context, viewModel: MainViewModel,
    maxBaseFare: Double, defaultBaseFare: Double, currentBaseFare: Double, isCapped: Boolean, nightMultiplier: Double,
    showFareDialog: MutableState<Boolean>, activeVehicle: State<*>, waitingMinutes: State<Int>, rideStartMillis: State<Long?>,
    isTrackingActive: State<Boolean>, distanceKm: State<Double?>, chargeTitles: State<Set<String>>,
    fare: Double?
) {
    // Without a vehicle nothing is saved and the dialog closes; run returns Unit, so the function
    // returns there.
    val vehicle = activeVehicle.value as? Vehicle ?: return run { showFareDialog.value = false }
    // A null fare means the user asked for the type's default.
    val newFare = fare ?: defaultBaseFare
    // A fare of 0 or less is refused; showFareDialog is left true, so the user can correct the
    // value.
    if (newFare <= 0.0) {
        Toast.makeText(context, R.string.ride_fare_invalid, Toast.LENGTH_SHORT).show()
        return
    }
    // The cap applies only to capped types, and a fare equal to it passes: with a cap of 50, 50.0
    // is kept and 50.5 refused. The message shows the cap truncated to an integer.
    if (isCapped && newFare > maxBaseFare) {
        Toast.makeText(context, context.getString(R.string.err_fare_base_exceeded, maxBaseFare.toInt()), Toast.LENGTH_SHORT).show()
        return
    }
    // An unchanged fare skips the write; copy keeps every other field of the vehicle. The
    // comparison is exact Double equality.
    if (newFare != currentBaseFare) viewModel.saveVehicle(vehicle.copy(baseFare = newFare))
    // Reached only for an accepted fare, whether or not it was saved.
    showFareDialog.value = false
}

/**
 * The meter card as ActiveRideScreenSummary calls it, in compiled form: title and status, the fare
 * (testTag RideFare), distance (RideDistance), time, waiting and speed, the start time and driver,
 * the fare's parts and the extra charges note, and the pause or resume and end buttons, whose
 * clicks reach onClick as RIDE_ACTION_*. The flags are unused.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun activeRideSummaryContent(
    title: String, timeText: String, waitingText: String, distanceKm: Double, speedText: String, status: String,
    driverName: String?, startTimeMillis: Long, fare: Double, distanceFare: Double, waitingFare: Double,
    baseFare: Double, nightSurcharge: Double, note: String?, onClick: (String) -> Unit, modifier: Modifier,
    flags1: Int, flags2: Int, flags3: Int, composer: Composer?, changed: Int
) {
    // The card is built as a composable lambda and run at the end with the caller's composer and
    // changed flags, so it joins the caller's composition.
    val cardContent: @Composable () -> Unit = {
        val running = status == stringResource(R.string.ride_status_running)
        Surface(color = Color(0xFF0F172A), shape = RoundedCornerShape(24.dp), modifier = modifier) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = Color(0xFF94A3B8), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(status, color = if (running) Color(0xFF34D399) else Color(0xFFF59E0B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(fareText(fare), color = Color(0xFF10B981), fontSize = 36.sp, fontWeight = FontWeight.Black, modifier = Modifier.testTag("RideFare"))
                // Locale.US keeps a dot as the decimal sign whatever the device locale, with two
                // places: 3.456 becomes "3.46 km".
                Text(
                    String.format(Locale.US, "%.2f km", distanceKm), color = Color.White, fontSize = 22.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.testTag("RideDistance")
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each icon block is run with the current composer and 0 as its changed flags.
                    ActiveRideScreenLambdas.rideTimeIcon(currentComposer, 0)
                    Text(" $timeText   ", color = Color.White, fontSize = 14.sp)
                    ActiveRideScreenLambdas.waitingTimeIcon(currentComposer, 0)
                    Text(" $waitingText   $speedText", color = Color.White, fontSize = 14.sp, modifier = Modifier.testTag("RideWaiting"))
                }
                // A start time of 0 or less shows "--:--"; otherwise a 24-hour time in the
                // device's default time zone.
                val started = if (startTimeMillis > 0L) SimpleDateFormat("HH:mm", Locale.US).format(Date(startTimeMillis)) else "--:--"
                // The driver's name is appended after a middle dot only when one is given.
                Text(stringResource(R.string.ride_started, started) + (driverName?.let { " · $it" } ?: ""), color = Color(0xFF94A3B8), fontSize = 12.sp)
                FarePart(stringResource(R.string.ride_base_fare), baseFare)
                FarePart(stringResource(R.string.ride_distance_fare), distanceFare)
                FarePart(stringResource(R.string.ride_waiting_fare), waitingFare)
                // Base, distance and waiting parts always show; the night surcharge appears only
                // when positive.
                if (nightSurcharge > 0.0) FarePart(stringResource(R.string.ride_night_surcharge), nightSurcharge)
                if (note != null) Text(note, color = Color(0xFF38BDF8), fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exactly one of pause or resume is shown, while end is always present; each
                    // button sends its action string, and the caller decides what it does.
                    if (running) {
                        Button(
                            onClick = { onClick(RIDE_ACTION_PAUSE) }, modifier = Modifier.weight(1f).testTag("RidePause"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B))
                        ) { ActiveRideScreenLambdas.pauseButtonLabel(this, currentComposer, 0) }
                    } else {
                        Button(
                            onClick = { onClick(RIDE_ACTION_RESUME) }, modifier = Modifier.weight(1f).testTag("RideResume"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                        ) { ActiveRideScreenLambdas.resumeButtonLabel(this, currentComposer, 0) }
                    }
                    Button(
                        onClick = { onClick(RIDE_ACTION_END) }, modifier = Modifier.weight(1f).testTag("RideEnd"),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                    ) { ActiveRideScreenLambdas.endRideButtonLabel(this, currentComposer, 0) }
                }
            }
        }
    }
    (cardContent as Function2<Composer, Int, Unit>).invoke(requireNotNull(composer), changed)
}

/**
 * Label on the left takes the spare width, the amount sits right-aligned after it.
 */
@Composable
private fun FarePart(label: String, amount: Double) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(fareText(amount), color = Color.White, fontSize = 12.sp)
    }
}

/**
 * The vehicle-type sheet as ActiveRideScreenVehicleCard calls it, in compiled form: the vehicle
 * the meter uses with its rates and the ride's fare so far, then every vehicle type with its
 * default rates; a tap hands the type to onSelect, closing the sheet calls onDismiss. The flags are
 * unused.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun vehicleCardContent(
    fare: Double, startMillis: Long, baseFare: Double, perKmRate: Double, waitingRatePerHour: Double,
    label: String, vehicle: Vehicle?, onDismiss: () -> Unit, onSelect: (VehicleType) -> Unit,
    flags1: Int, flags2: Int, composer: Composer?, changed: Int
) {
    // Built and run the same way as the meter card, with the caller's composer.
    val sheet: @Composable () -> Unit = {
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF0F172A)) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ActiveRideScreenLambdas.vehicleSheetTitle(currentComposer, 0)
                // Falls back to the taxi emoji when no vehicle is known.
                Text("${vehicle?.vehicleType?.emoji ?: "🚕"} $label", color = Color.White, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.ride_rates, fareText(baseFare), fareText(perKmRate), fareText(waitingRatePerHour)), color = Color(0xFF94A3B8), fontSize = 12.sp)
                // The fare so far appears only once the ride has a start time above 0.
                if (startMillis > 0L) Text(stringResource(R.string.ride_fare_so_far, fareText(fare)), color = Color(0xFF10B981), fontSize = 13.sp)
                // Every type is listed with its own default rates, not the vehicle's current ones;
                // a tap only calls onSelect, leaving the sheet open until the caller or onDismiss
                // closes it.
                VehicleType.entries.forEach { type ->
                    Surface(
                        color = if (type == vehicle?.vehicleType) Color(0xFF065F46) else Color(0xFF1E293B),
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(type) }.testTag("RideType_${type.name}")
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${type.emoji} ${type.displayName}", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(
                                stringResource(R.string.ride_rates, fareText(type.defaultBaseFare), fareText(type.defaultPerKmRate), fareText(type.defaultWaitingRatePerHour)),
                                color = Color(0xFF94A3B8), fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
    (sheet as Function2<Composer, Int, Unit>).invoke(requireNotNull(composer), changed)
}

/**
 * The icon has no content description because the text beside it already names the action.
 */
@Composable
private fun RowScope.ButtonLabel(icon: ImageVector, text: Int) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(text), fontWeight = FontWeight.Bold)
}

/**
 * Takes a string resource id, so each title follows the device language.
 */
@Composable
private fun SheetTitle(text: Int) {
    Text(stringResource(text), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 6.dp))
}

/**
 * A RowScope block as composableLambdaInstance runs it. The runtime casts its block to a
 * three-argument function by arity, which a composable lambda (arity 2) fails, so the content goes
 * in a plain Function3.
 */
private class RowBlock(private val content: @Composable RowScope.() -> Unit) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Hands the scope, composer and changed flags straight to the wrapped content; it relies on
     * that content being a ComposableLambda.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, composer, changed)
    }
}

// The blocks that ActiveRideScreenLambdas's lambdas run, each named after its lambda.
internal val pauseButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.Pause, R.string.ride_pause) }
internal val resumeButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.PlayArrow, R.string.ride_resume) }
/**
 * Blocks with no RowScope receiver stay ordinary composable lambdas; only the button labels, which
 * run inside a Button's RowScope, go through RowBlock.
 */
internal val summaryTitleBlock: @Composable () -> Unit = { SheetTitle(R.string.ride_summary_title) }
internal val fareDialogTitleBlock: @Composable () -> Unit = { Text(stringResource(R.string.ride_fare_dialog_title)) }
internal val saveFareLabelBlock: @Composable () -> Unit = { Text(stringResource(R.string.ride_save)) }
internal val endRideButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.Stop, R.string.ride_end) }
internal val addChargeButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.Add, R.string.ride_add_charge) }
internal val changeFareButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.Edit, R.string.ride_change_fare) }
internal val defaultFareLabelBlock: @Composable () -> Unit = { Text(stringResource(R.string.ride_default_fare)) }
internal val cancelLabelBlock: @Composable () -> Unit = { Text(stringResource(R.string.ride_cancel)) }
internal val logFareButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.CheckCircle, R.string.ride_log_fare) }
internal val fareFieldLabelBlock: @Composable () -> Unit = { Text(stringResource(R.string.ride_fare_label)) }
/**
 * Unlike the button-label icons, this icon stands alone, so it carries a description for
 * accessibility services.
 */
internal val removeChargeIconBlock: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.ride_remove_charge), tint = Color(0xFFEF4444))
}
internal val chargesSheetTitleBlock: @Composable () -> Unit = { SheetTitle(R.string.ride_charges_title) }
internal val vehicleSheetTitleBlock: @Composable () -> Unit = { SheetTitle(R.string.ride_vehicle_title) }
/**
 * The timer and hourglass icons carry descriptions because the time values next to them are bare
 * numbers.
 */
internal val rideTimeIconBlock: @Composable () -> Unit = {
    Icon(Icons.Default.Timer, contentDescription = stringResource(R.string.ride_time), tint = Color(0xFF94A3B8), modifier = Modifier.size(16.dp))
}
internal val changeVehicleButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.SwapHoriz, R.string.ride_change_vehicle) }
internal val waitingTimeIconBlock: @Composable () -> Unit = {
    Icon(Icons.Default.HourglassTop, contentDescription = stringResource(R.string.ride_waiting), tint = Color(0xFF94A3B8), modifier = Modifier.size(16.dp))
}
/**
 * Like the other button labels, the log-later label pairs an icon with bold text through
 * ButtonLabel.
 */
internal val logLaterButtonLabelBlock: Function3<RowScope, Composer, Int, Unit> = RowBlock { ButtonLabel(Icons.Default.Schedule, R.string.ride_log_later) }
