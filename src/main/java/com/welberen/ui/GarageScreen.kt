package com.welberen.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument
import com.welberen.data.local.entity.VehicleType
import com.welberen.util.MediaBackupUtil
import java.text.SimpleDateFormat
import java.util.Locale

/** The garage tab: driver, maintenance, fleet and documents, with the sheets and dialogs they open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GarageScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onOpenDrawer: () -> Unit,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val driver = viewModel.driver.collectAsStateWithLifecycle()
    val activeVehicle = viewModel.activeVehicle.collectAsStateWithLifecycle()
    val vehicles = viewModel.vehicles.collectAsStateWithLifecycle()
    val vehicleDocuments = viewModel.vehicleDocuments.collectAsStateWithLifecycle()
    val showQuickVehicleSwitcherSheet = remember { mutableStateOf(false) }
    val showEditDriverDialog = remember { mutableStateOf(false) }
    val showMaintenanceScreen = remember { mutableStateOf(false) }
    val vehicleToEdit = remember { mutableStateOf<Vehicle?>(null) }
    val showVehicleBottomSheet = remember { mutableStateOf(false) }
    val vehicleToDelete = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleForQrView = remember { mutableStateOf<Vehicle?>(null) }
    val targetVehicleIdForDoc = remember { mutableStateOf<Long?>(null) }
    val documentToEdit = remember { mutableStateOf<VehicleDocument?>(null) }
    val showEditDocumentDialog = remember { mutableStateOf(false) }
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val selectedVehicleFilterId = remember { mutableStateOf<Long?>(null) }
    val isNotificationPermissionGranted = remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isNotificationPermissionGranted.value = it }

    if (showMaintenanceScreen.value) {
        BackHandler { showMaintenanceScreen.value = false }
        MaintenanceScreen(viewModel, isDarkMode, onDarkModeChange, onOpenDrawer, { showMaintenanceScreen.value = false }, modifier)
        return
    }

    Scaffold(
        modifier = modifier,
        containerColor = if (isDarkMode) Color(0xFF020617) else Color(0xFFF1F5F9),
        contentColor = garageTextColor(isDarkMode),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        GarageScreenBody(
            innerPadding, isDarkMode, onDarkModeChange, onOpenDrawer, driver, activeVehicle, vehicles, vehicleDocuments,
            viewModel, notificationPermissionLauncher, showQuickVehicleSwitcherSheet, showEditDriverDialog,
            showMaintenanceScreen, vehicleToEdit, showVehicleBottomSheet, vehicleToDelete, vehicleForQrView,
            targetVehicleIdForDoc, documentToEdit, showEditDocumentDialog, selectedTabIndex, selectedVehicleFilterId,
            isNotificationPermissionGranted
        )
    }

    if (showQuickVehicleSwitcherSheet.value) {
        QuickVehicleSwitcherBottomSheet(vehicles.value, activeVehicle.value?.id, { showQuickVehicleSwitcherSheet.value = false }) {
            viewModel.setActiveVehicle(it)
            showQuickVehicleSwitcherSheet.value = false
        }
    }
    if (showVehicleBottomSheet.value) {
        VehicleRegistrationSheet(vehicleToEdit.value, activeVehicle.value == null, viewModel) {
            showVehicleBottomSheet.value = false
            vehicleToEdit.value = null
        }
    }
    if (showEditDriverDialog.value) {
        EditDriverSheet(driver.value, viewModel) { showEditDriverDialog.value = false }
    }
    vehicleToDelete.value?.let { v ->
        AlertDialog(
            onDismissRequest = { vehicleToDelete.value = null },
            title = { Text(stringResource(R.string.delete_vehicle_title, v.nickname)) },
            text = { Text(stringResource(R.string.delete_vehicle_text)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteVehicle(v)
                    vehicleToDelete.value = null
                }, modifier = Modifier.testTag("ConfirmDeleteVehicle")) { Text(stringResource(R.string.garage_delete), color = Color(0xFFEF4444)) }
            },
            dismissButton = { TextButton(onClick = { vehicleToDelete.value = null }) { Text(stringResource(R.string.garage_cancel)) } }
        )
    }
    vehicleForQrView.value?.let { v ->
        AlertDialog(
            onDismissRequest = { vehicleForQrView.value = null },
            title = { Text(stringResource(R.string.vehicle_qr_title)) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    listOf(R.string.fuel_qr to v.fuelQrUri, R.string.bank_qr to v.bankQrUri).forEach { (label, uri) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(label))
                            val image = rememberStoredImage(uri)
                            if (image != null) Image(image, stringResource(label), Modifier.size(120.dp))
                            else Text(stringResource(R.string.qr_not_added), color = Color(0xFF94A3B8))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vehicleForQrView.value = null }) { Text(stringResource(R.string.garage_close)) } }
        )
    }
    if (showEditDocumentDialog.value) {
        val close = {
            showEditDocumentDialog.value = false
            documentToEdit.value = null
            targetVehicleIdForDoc.value = null
        }
        val doc = documentToEdit.value
        VehicleDocumentDialog(
            document = doc,
            vehicleId = targetVehicleIdForDoc.value ?: doc?.vehicleId ?: selectedVehicleFilterId.value ?: activeVehicle.value?.id ?: 0L,
            onSave = { viewModel.saveVehicleDocument(it); close() },
            onDelete = { viewModel.deleteVehicleDocument(it); close() },
            onDismiss = close
        )
    }
}

/** The add/edit vehicle sheet; its fields start from the vehicle edited, or from the type's defaults. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VehicleRegistrationSheet(existing: Vehicle?, activeByDefault: Boolean, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val type = existing?.vehicleType ?: VehicleType.THREE_WHEELER
    fun field(value: Any?) = mutableStateOf(value?.toString() ?: "")
    val form = remember {
        object {
            val vehicleNumber = field(existing?.vehicleNumber)
            val isError = mutableStateOf(false)
            val customErrorMessage = mutableStateOf<String?>(null)
            val brand = field(existing?.brand)
            val model = field(existing?.model)
            val nickname = field(existing?.nickname)
            val vehicleType = mutableStateOf(type)
            val baseFare = field(existing?.baseFare ?: type.defaultBaseFare)
            val perKm = field(existing?.perKmRate ?: type.defaultPerKmRate)
            val waiting = field(existing?.waitingRatePerHour ?: type.defaultWaitingRatePerHour)
            val night = field(existing?.nightFareMultiplier ?: type.defaultNightFareMultiplier)
            val fuelQrUri = field(existing?.fuelQrUri)
            val bankQrUri = field(existing?.bankQrUri)
            val energyType = mutableStateOf(existing?.energyType ?: EnergyType.PETROL)
            val totalCapacity = field(existing?.totalCapacity ?: 8.0)
            val reserveCapacity = field(if (existing == null) 1.5 else existing.reserveCapacity)
            val efficiency = field(existing?.efficiency ?: 28.0)
            val operatingDays = field(existing?.operatingDaysPerMonth ?: 26)
            val isActive = mutableStateOf(existing?.isActive ?: activeByDefault)
        }
    }
    val fuelQrPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { form.fuelQrUri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "fuel_qr") }
    }
    val bankQrPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { form.bankQrUri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "bank_qr") }
    }
    val electric = form.energyType.value == EnergyType.ELECTRIC
    val content = VehicleRegistrationBottomSheetContent(
        existing, context,
        onSave = { nickname, brand, model, number, vehicleType, energyType, cap, res, eff, active, fuelQr, bankQr, base, perKm, wait, night, days ->
            val baseVehicle = existing ?: Vehicle(nickname = nickname, vehicleType = vehicleType, energyType = energyType, totalCapacity = cap, efficiency = eff)
            viewModel.saveVehicle(
                baseVehicle.copy(
                    nickname = nickname, brand = brand, model = model, vehicleNumber = number, vehicleType = vehicleType,
                    energyType = energyType, totalCapacity = cap, reserveCapacity = res, efficiency = eff, isActive = active,
                    fuelQrUri = fuelQr, bankQrUri = bankQr, baseFare = base, perKmRate = perKm, waitingRatePerHour = wait,
                    nightFareMultiplier = night, operatingDaysPerMonth = days
                )
            )
            onDismiss()
        },
        form.vehicleNumber, form.isError, form.customErrorMessage, form.brand, form.model, form.nickname, form.vehicleType, form.baseFare, form.perKm,
        form.waiting, form.night, fuelQrPicker, bankQrPicker, form.fuelQrUri, form.bankQrUri, form.energyType, form.totalCapacity,
        form.reserveCapacity, form.efficiency,
        stringResource(if (electric) R.string.battery_capacity_kwh else R.string.tank_capacity_litres),
        stringResource(if (electric) R.string.efficiency_km_per_kwh else R.string.efficiency_km_per_litre),
        form.operatingDays, form.isActive
    )
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        with(content) { invoke() }
    }
}

/** The driver profile sheet; saving stores the driver and schedules the licence reminder. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditDriverSheet(driver: Driver?, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val sdf = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    val form = remember {
        object {
            val profileImageUri = mutableStateOf(driver?.profileImageUri ?: "")
            val name = mutableStateOf(driver?.name ?: "")
            val isError = mutableStateOf(false)
            val phone = mutableStateOf(driver?.phone ?: "")
            val licenseNumber = mutableStateOf(driver?.licenseNumber ?: "")
            val showDatePicker = mutableStateOf(false)
            val licenseExpiryDate = mutableLongStateOf(driver?.licenseExpiryDate ?: 0L)
            val licenseDocUri = mutableStateOf(driver?.licenseImageUri ?: "")
            val paymentQrUri = mutableStateOf(driver?.bankQrImageUrl ?: "")
            val bankName = mutableStateOf(driver?.bankName ?: "")
            val bankBranch = mutableStateOf(driver?.branch ?: "")
            val bankAccountNo = mutableStateOf(driver?.accountNumber ?: "")
            val bankAccountName = mutableStateOf(driver?.accountName ?: "")
        }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { form.profileImageUri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "driver_profile_avatar") }
    }
    val licensePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { form.licenseDocUri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "driver_license") }
    }
    val bankQrPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { form.paymentQrUri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "driver_bank_qr") }
    }
    val content = EditDriverDialogContent(
        bankQrPicker,
        onConfirm = { name, phone, photo, licenseNo, expiry, licenseImage, bankQr, bankName, accountNo, accountName, branch ->
            viewModel.saveDriver(
                (driver ?: Driver(name = name)).copy(
                    name = name, phone = phone, profileImageUri = photo, licenseNumber = licenseNo, licenseExpiryDate = expiry,
                    licenseImageUri = licenseImage, bankQrImageUrl = bankQr, bankName = bankName, accountNumber = accountNo,
                    accountName = accountName, branch = branch
                )
            )
            onDismiss()
        },
        photoPicker, form.profileImageUri, context, form.name, form.isError, form.phone, form.licenseNumber, licensePicker, form.showDatePicker,
        sdf, form.licenseExpiryDate, form.licenseDocUri, form.paymentQrUri, form.bankName, form.bankBranch, form.bankAccountNo, form.bankAccountName
    )
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        with(content) { invoke() }
    }
    if (form.showDatePicker.value) {
        ExpiryDatePicker(form.licenseExpiryDate.longValue, { form.licenseExpiryDate.longValue = it }) { form.showDatePicker.value = false }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExpiryDatePicker(initialMillis: Long, onPick: (Long) -> Unit, onDismiss: () -> Unit) {
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis.takeIf { it > 0 })
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let(onPick)
                onDismiss()
            }) { Text(stringResource(R.string.garage_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.garage_cancel)) } }
    ) { DatePicker(state) }
}

/** Adds or edits a vehicle document: title, number, expiry and its image. */
@Composable
private fun VehicleDocumentDialog(
    document: VehicleDocument?,
    vehicleId: Long,
    onSave: (VehicleDocument) -> Unit,
    onDelete: (VehicleDocument) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val title = remember { mutableStateOf(document?.title ?: "") }
    val number = remember { mutableStateOf(document?.documentNumber ?: "") }
    val expiry = remember { mutableLongStateOf(document?.expiryDate ?: 0L) }
    val uri = remember { mutableStateOf(document?.uri ?: "") }
    val showDatePicker = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        picked?.let { uri.value = MediaBackupUtil.saveMediaToInternalStorage(context, it, "vehicle_document") }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (document == null) R.string.add_document else R.string.edit_document)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth().testTag("DocTitleInput"),
                    label = { Text(stringResource(R.string.doc_title_label)) }, singleLine = true)
                OutlinedTextField(number.value, { number.value = it }, Modifier.fillMaxWidth().testTag("DocNumberInput"),
                    label = { Text(stringResource(R.string.doc_number_label)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
                OutlinedButton(onClick = { showDatePicker.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (expiry.longValue > 0) stringResource(R.string.doc_expires_on, formatDate(expiry.longValue))
                    else stringResource(R.string.set_expiry_date))
                }
                OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (uri.value.isBlank()) R.string.doc_attach_image else R.string.doc_image_attached))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.value.isNotBlank() && expiry.longValue > 0,
                onClick = {
                    onSave(
                        (document ?: VehicleDocument(title = "", documentNumber = "", expiryDate = 0L)).copy(
                            vehicleId = vehicleId, title = title.value.trim(), documentNumber = number.value.trim(),
                            expiryDate = expiry.longValue, uri = uri.value
                        )
                    )
                },
                modifier = Modifier.testTag("SaveDocumentButton")
            ) { Text(stringResource(R.string.garage_save)) }
        },
        dismissButton = {
            Row {
                if (document != null) {
                    TextButton(onClick = { onDelete(document) }) { Text(stringResource(R.string.garage_delete), color = Color(0xFFEF4444)) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.garage_cancel)) }
            }
        }
    )
    if (showDatePicker.value) ExpiryDatePicker(expiry.longValue, { expiry.longValue = it }) { showDatePicker.value = false }
}
