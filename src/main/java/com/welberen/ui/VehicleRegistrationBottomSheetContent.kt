/*
 * Renders a scrollable create-or-edit form for a vehicle, in which every input value lives in
 * MutableState holders supplied by the caller, so the caller owns and can read all of them. Each
 * text field writes its own holder and, in most cases, clears the shared isError flag and
 * customErrorMessage, so a shown message disappears once the user edits. Vehicle-type and energy
 * chips prefill fare rates and capacity specs, but only when existingVehicle is null. The save
 * button parses every field with fallbacks, checks fare caps for capped types, then either calls
 * onSave with seventeen values or sets the error state that the error text reads.
 */
package com.welberen.ui

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.VehicleType
import kotlin.text.isBlank
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

/**
 * Keeps no state of its own: every value shown or edited lives in a caller-supplied MutableState,
 * and results leave only through onSave. The onSave arguments arrive in this order: nickname,
 * brand, model, vehicle number, vehicle type, energy type, total capacity, reserve capacity
 * (nullable), efficiency, active flag, fuel QR URI, bank QR URI, base fare, per-km rate, waiting
 * rate per hour, night multiplier and operating days. Any change to that lambda type must keep the
 * call inside the save button in the same positional order, because most of the arguments share
 * the types String or Double.
 */
internal class VehicleRegistrationBottomSheetContent(
    private val existingVehicle: com.welberen.data.local.entity.Vehicle?,
    private val context: android.content.Context,
    private val onSave: (String, String, String, String, VehicleType, EnergyType, Double, Double?, Double, Boolean, String, String, Double, Double, Double, Double, Int) -> Unit,
    
    private val vehicleNumber: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val customErrorMessage: MutableState<String?>,
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val nickname: MutableState<String>,
    private val selectedVehicleType: MutableState<VehicleType>,
    private val baseFareInput: MutableState<String>,
    private val perKmRateInput: MutableState<String>,
    private val waitingRateInput: MutableState<String>,
    private val nightMultiplierInput: MutableState<String>,
    private val fuelQrPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val bankQrPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val fuelQrUri: MutableState<String>,
    private val bankQrUri: MutableState<String>,
    private val selectedEnergyType: MutableState<EnergyType>,
    private val totalCapacityInput: MutableState<String>,
    private val reserveCapacityInput: MutableState<String>,
    private val efficiencyInput: MutableState<String>,
    private val capacityUnit: String,
    private val efficiencyUnit: String,
    private val operatingDaysInput: MutableState<String>,
    private val isActiveSwitch: MutableState<Boolean>
) {

    // Declared as an operator extension on ColumnScope, so the form can only be emitted from
    // within a column's content, such as a bottom sheet body. All reads of the state holders
    // happen here, so Compose recomposes this function whenever any of them changes.
    @Composable
    operator fun ColumnScope.invoke() {
        // Vertical scrolling lets the whole form fit inside a sheet shorter than its content. The
        // 14.dp spacing sits between direct children, so each Row counts as a single item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Chooses between create and edit mode solely by whether existingVehicle is null. The
            // same null test controls chip prefills and the button label further down.
            Text(
                text = if (existingVehicle == null) "Register New Vehicle" else "Edit ${existingVehicle.nickname}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold
            )

            // Each text field's onValueChange follows the same pattern: store the new text, then
            // reset isError and customErrorMessage so that a message from the last save attempt
            // hides on the next keystroke. The testTag values are the hooks that UI tests use to
            // find these fields.
            OutlinedTextField(
                value = vehicleNumber.value,
                onValueChange = {
                    vehicleNumber.value = it
                    isError.value = false
                    customErrorMessage.value = null
                },
                label = { Text("Vehicle Number (e.g. 38-4589)") },
                modifier = Modifier.fillMaxWidth().testTag("VehicleNumberInput"),
                singleLine = true
            )

            // Brand and Model each take weight(1f), so they split the row width equally whatever
            // their contents.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = brand.value,
                    onValueChange = {
                        brand.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Brand") },
                    modifier = Modifier.weight(1f).testTag("VehicleBrandInput"),
                    singleLine = true
                )
                OutlinedTextField(
                    value = model.value,
                    onValueChange = {
                        model.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Model") },
                    modifier = Modifier.weight(1f).testTag("VehicleModelInput"),
                    singleLine = true
                )
            }

            OutlinedTextField(
                value = nickname.value,
                onValueChange = {
                    nickname.value = it
                    isError.value = false
                    customErrorMessage.value = null
                },
                label = { Text("Vehicle Nickname (e.g. My Beast TukTuk)") },
                modifier = Modifier.fillMaxWidth().testTag("VehicleNicknameInput"),
                singleLine = true
            )

            // Vehicle Type Selector Chips
            Text(
                text = "Vehicle Type",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // Horizontal scrolling keeps all vehicle-type chips reachable when they are wider than
            // the sheet. One chip is drawn per VehicleType entry, in the enum's declaration order.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                VehicleType.entries.forEach { type ->
                    val isSelected = selectedVehicleType.value == type
                    // Selecting a type always updates selectedVehicleType and clears the error.
                    // Only in create mode does it also replace all four fare fields with that
                    // type's defaults, which discards anything the user typed there. In edit mode
                    // the stored rates stay as they are, even when they exceed the new type's cap;
                    // the save check catches that case.
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            selectedVehicleType.value = type
                            if (existingVehicle == null) {
                                // Automatically update default fare rates
                                baseFareInput.value = type.defaultBaseFare.toString()
                                perKmRateInput.value = type.defaultPerKmRate.toString()
                                waitingRateInput.value = type.defaultWaitingRatePerHour.toString()
                                nightMultiplierInput.value = type.defaultNightFareMultiplier.toString()
                            }
                            isError.value = false
                            customErrorMessage.value = null
                        },
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // contentDescription is null because the text label beside the
                                // icon already names the type.
                                Icon(
                                    imageVector = type.toIcon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(text = type.displayName)
                            }
                        }
                    )
                }
            }

            // Configurable fare rates
            Text(
                text = "💰 Configurable Fare Rates",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // The cap notice appears only for types flagged isFareCapped20Percent. Its two limits
            // are truncated with toInt, so a maximum of 123.9 is displayed as 123. It reads a
            // string resource during composition, which is why this call is stringResource and not
            // context.getString.
            if (selectedVehicleType.value.isFareCapped20Percent) {
                val capNotice = androidx.compose.ui.res.stringResource(
                    id = com.welberen.R.string.fare_cap_notice,
                    selectedVehicleType.value.maxBaseFare().toInt(),
                    selectedVehicleType.value.maxPerKmRate().toInt()
                )
                Text(
                    text = capNotice,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = baseFareInput.value,
                    onValueChange = {
                        baseFareInput.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Base Fare (Rs.)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
                )
                OutlinedTextField(
                    value = perKmRateInput.value,
                    onValueChange = {
                        perKmRateInput.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Rate/Km (Rs.)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = waitingRateInput.value,
                    onValueChange = {
                        waitingRateInput.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Wait/Hr (Rs.)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
                )
                // A night multiplier that fails to parse falls back to the type's
                // defaultNightFareMultiplier at save time. It is never compared against any cap.
                OutlinedTextField(
                    value = nightMultiplierInput.value,
                    onValueChange = {
                        nightMultiplierInput.value = it
                        isError.value = false
                        customErrorMessage.value = null
                    },
                    label = { Text("Night 22:00+ (x)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
                )
            }

            // QR Code storage options
            Text(
                text = "QR Code Storage (Fuel Pass & Bank LANKAQR)",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Launches the caller's picker with an image MIME filter. The chosen URI is
                // handled by whatever callback the launcher was created with, and this class only
                // reads fuelQrUri to decorate the button.
                OutlinedButton(
                    onClick = { fuelQrPicker.launch("image/*") },
                    modifier = Modifier.weight(1f)
                ) {
                    // A non-blank URI adds the check mark. The URI's content is never opened or
                    // checked here.
                    Text(if (fuelQrUri.value.isBlank()) "Fuel QR" else "Fuel QR ✓")
                }
                OutlinedButton(
                    onClick = { bankQrPicker.launch("image/*") },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (bankQrUri.value.isBlank()) "Bank QR" else "Bank QR ✓")
                }
            }

            Text(
                text = "Energy / Power Source",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // Unlike the vehicle-type row, this row has no horizontal scroll, so every EnergyType
            // chip has to fit within the sheet width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                EnergyType.entries.forEach { type ->
                    val isSelected = selectedEnergyType.value == type
                    // Energy chips set only selectedEnergyType and, unlike the vehicle-type chips,
                    // leave isError and customErrorMessage untouched, so a displayed error
                    // survives a change of energy type.
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            selectedEnergyType.value = type
                            // Reset baseline specs if creating new
                            if (existingVehicle == null) {
                                // In create mode ELECTRIC prefills capacity 40.0, reserve 5.0 and
                                // efficiency 6.5, while every other energy type gets 8.0, 1.5 and
                                // 28.0. Switching again overwrites whatever the user typed. In
                                // edit mode the stored specs stay as they are.
                                if (type == EnergyType.ELECTRIC) {
                                    totalCapacityInput.value = "40.0"
                                    reserveCapacityInput.value = "5.0"
                                    efficiencyInput.value = "6.5"
                                } else {
                                    totalCapacityInput.value = "8.0"
                                    reserveCapacityInput.value = "1.5"
                                    efficiencyInput.value = "28.0"
                                }
                            }
                        },
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = type.toIcon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(text = type.displayName)
                            }
                        }
                    )
                }
            }

            // The label text comes from capacityUnit, which the caller fixes when constructing
            // this object, so the label changes with the energy type only if the caller builds a
            // new instance.
            OutlinedTextField(
                value = totalCapacityInput.value,
                onValueChange = {
                    totalCapacityInput.value = it
                    isError.value = false
                    customErrorMessage.value = null
                },
                label = { Text(capacityUnit) },
                modifier = Modifier.fillMaxWidth().testTag("TotalCapacityInput"),
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
            )

            // Reserve capacity never clears the error state and is never validated. Blank or
            // unparsable text reaches onSave as null, and a value above total capacity is passed
            // through unchanged.
            OutlinedTextField(
                value = reserveCapacityInput.value,
                onValueChange = { reserveCapacityInput.value = it },
                label = { Text(androidx.compose.ui.res.stringResource(com.welberen.R.string.reserve_capacity_label)) },
                modifier = Modifier.fillMaxWidth().testTag("ReserveCapacityInput"),
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
            )

            OutlinedTextField(
                value = efficiencyInput.value,
                onValueChange = {
                    efficiencyInput.value = it
                    isError.value = false
                    customErrorMessage.value = null
                },
                label = { Text(efficiencyUnit) },
                modifier = Modifier.fillMaxWidth().testTag("EfficiencyInput"),
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)
            )

            // A blank or non-integer entry, such as "25.5", falls back to 26 days at save time,
            // because toIntOrNull rejects decimals.
            OutlinedTextField(
                value = operatingDaysInput.value,
                onValueChange = {
                    operatingDaysInput.value = it
                    isError.value = false
                    customErrorMessage.value = null
                },
                label = { Text("Target Operating Days/Month") },
                modifier = Modifier.fillMaxWidth().testTag("VehicleOperatingDaysInput"),
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number)
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Set as Active Vehicle",
                    fontWeight = FontWeight.SemiBold
                )
                // The switch writes isActiveSwitch directly and does not touch the error state.
                // Its value is passed to onSave as given.
                Switch(
                    checked = isActiveSwitch.value,
                    onCheckedChange = { isActiveSwitch.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary
                    )
                )
            }

            // The error line shows only while isError is true. It displays customErrorMessage, or
            // a generic text when that message is null.
            if (isError.value) {
                Text(
                    text = customErrorMessage.value ?: "Please enter valid vehicle details, capacity, and efficiency",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The save handler reads every holder at click time. Capacity, efficiency and reserve
            // are parsed to nullable Doubles. The four fare fields fall back to the selected
            // type's defaults, and operating days falls back to 26. The nickname falls back first
            // to the raw vehicle number, then to the type's display name followed by the trimmed
            // brand; for example, a blank number with brand " Bajaj " gives "<displayName> Bajaj".
            // Cap checks run next, and the final validation comes last.
            Button(
                onClick = {
                    val cap = totalCapacityInput.value.toDoubleOrNull()
                    val eff = efficiencyInput.value.toDoubleOrNull()
                    val res = reserveCapacityInput.value.toDoubleOrNull()
                    val baseRateParsed = baseFareInput.value.toDoubleOrNull() ?: selectedVehicleType.value.defaultBaseFare
                    val perKmParsed = perKmRateInput.value.toDoubleOrNull() ?: selectedVehicleType.value.defaultPerKmRate
                    val waitingRateParsed = waitingRateInput.value.toDoubleOrNull() ?: selectedVehicleType.value.defaultWaitingRatePerHour
                    val nightMultParsed = nightMultiplierInput.value.toDoubleOrNull() ?: selectedVehicleType.value.defaultNightFareMultiplier
                    val operatingDaysParsed = operatingDaysInput.value.toIntOrNull() ?: 26

                    // Fall back to the vehicle number, then to "<type> <brand>" when no nickname is given
                    val vNickname = nickname.value.trim().ifBlank {
                        (if (vehicleNumber.value.isNotBlank()) vehicleNumber.value else "${selectedVehicleType.value.displayName} ${brand.value.trim()}").trim()
                    }

                    // Cap Validation for Rs. prices
                    val selType = selectedVehicleType.value
                    if (selType.isFareCapped20Percent) {
                        // These maxima come from the selected type. They are the same values the
                        // cap notice shows, but here they are used untruncated for comparison.
                        val maxBase = selType.maxBaseFare()
                        val maxPerKm = selType.maxPerKmRate()
                        val maxWait = selType.maxWaitingRatePerHour()

                        // The checks run in the order base fare, per-km rate, waiting rate, and
                        // the first one to fail sets the message and returns, so at most one cap
                        // error is shown at a time. For example, with maxBase 120.0 and base
                        // "150", the base-fare message is set with the value 120. A blank base
                        // field passes, because it already fell back to the default rate.
                        if (baseRateParsed > maxBase) {
                            customErrorMessage.value = context.getString(
                                com.welberen.R.string.err_fare_base_exceeded,
                                maxBase.toInt()
                            )
                            isError.value = true
                            // The labelled return exits only the onClick lambda, so onSave is not
                            // called and the error state just set stays visible.
                            return@Button
                        }
                        if (perKmParsed > maxPerKm) {
                            customErrorMessage.value = context.getString(
                                com.welberen.R.string.err_fare_rate_exceeded,
                                maxPerKm.toInt()
                            )
                            isError.value = true
                            return@Button
                        }
                        // The waiting-rate cap applies only when the type's default waiting rate
                        // is positive. Types whose default is 0.0 accept any waiting rate.
                        if (selType.defaultWaitingRatePerHour > 0.0 && waitingRateParsed > maxWait) {
                            customErrorMessage.value = context.getString(
                                com.welberen.R.string.err_fare_waiting_exceeded,
                                maxWait.toInt()
                            )
                            isError.value = true
                            return@Button
                        }
                    }

                    if (vNickname.isNotBlank() && cap != null && cap > 0 && eff != null && eff > 0) {
                        // Brand, model and vehicle number are trimmed, but the QR URIs and the
                        // fallback-parsed fares are passed exactly as held. The reserve capacity
                        // may be null.
                        onSave(
                            vNickname,
                            brand.value.trim(),
                            model.value.trim(),
                            vehicleNumber.value.trim(),
                            selectedVehicleType.value,
                            selectedEnergyType.value,
                            cap,
                            res,
                            eff,
                            isActiveSwitch.value,
                            fuelQrUri.value,
                            bankQrUri.value,
                            baseRateParsed,
                            perKmParsed,
                            waitingRateParsed,
                            nightMultParsed,
                            operatingDaysParsed
                        )
                    } else {
                        // Reached when the nickname is still blank or when capacity or efficiency
                        // is missing, unparsable, zero or negative. For example, a capacity of "0"
                        // or "abc" lands here. It stores the same text as the fallback shown in
                        // the error line.
                        customErrorMessage.value = "Please enter valid vehicle details, capacity, and efficiency"
                        isError.value = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("SaveVehicleButton"),
                shape = CircleShape
            ) {
                // The button label follows the same create-or-edit choice as the title, again
                // based on whether existingVehicle is null.
                Text(text = if (existingVehicle == null) "Save Vehicle" else "Update Vehicle")
            }
        }
    }
}
