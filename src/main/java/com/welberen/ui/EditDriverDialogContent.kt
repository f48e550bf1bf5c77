/*
 * Renders a scrollable edit form for a driver's profile photo, contact details, license and bank
 * payment details. Every field is bound to a state holder passed in by the caller, and every
 * picker button only launches a caller-supplied launcher. This class never writes the image URI
 * states or the expiry date, so they change only from outside. Saving checks that name and phone
 * are non-blank, then hands the trimmed text, the raw URIs and the expiry timestamp to onConfirm;
 * otherwise it raises isError so a message appears above the button.
 */
package com.welberen.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import kotlin.text.trim

/**
 * All form data lives in the MutableState and MutableLongState parameters, which this class reads
 * and writes but never creates. The caller therefore decides their initial values and how long
 * they live, and an instance holds nothing that would be lost if it were rebuilt.
 */
internal class EditDriverDialogContent(
    private val bankQrPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val onConfirm: (driverName: String, driverPhone: String, profilePhotoUrl: String, licenseNumber: String, licenseExpiryDate: Long, licenseImageUri: String, bankQrImageUrl: String, bankName: String, accountNumber: String, accountName: String, branch: String) -> Unit,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val profileImageUri: MutableState<String>,
    private val context: Context,
    private val name: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val licenseNumber: MutableState<String>,
    private val licensePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showDatePicker: MutableState<Boolean>,
    private val sdf: SimpleDateFormat,
    private val licenseExpiryDate: MutableLongState,
    private val licenseDocUri: MutableState<String>,
    private val paymentQrUri: MutableState<String>,
    private val bankName: MutableState<String>,
    private val bankBranch: MutableState<String>,
    private val bankAccountNo: MutableState<String>,
    private val bankAccountName: MutableState<String>
) {
    @Composable
    public operator fun ColumnScope.invoke() {
        // The scroll state is remembered, so the scroll position survives recomposition while the
        // user types. Both paddings come after verticalScroll, so the 32dp bottom padding sits at
        // the end of the scrolled content and lets the save button scroll fully into view.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Edit Driver Profile & Documents", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)

            // Profile Image picking
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // ImageOnly limits the system picker to images. The picked Uri goes to the
                // launcher's own result callback, not to this button, and PhotoButtonContent
                // reflects profileImageUri once that state changes.
                Button(
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier.size(64.dp),
                    shape = CircleShape,
                    content = { PhotoButtonContent(profileImageUri, context) }
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Driver Photo & Avatar", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Tap photo button to change driver profile image", fontSize = 11.sp, color = Color(0xFF64748B))
                }
            }

            // Typing in the name clears isError at once, even if the field is still blank. The
            // message only comes back on the next failed save.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it; isError.value = false },
                modifier = Modifier.fillMaxWidth().testTag("DriverNameInput"),
                label = { Text("Driver Name *") },
                singleLine = true
            )
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it; isError.value = false },
                modifier = Modifier.fillMaxWidth().testTag("DriverPhoneInput"),
                label = { Text("Phone Number *") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )

            HorizontalDivider()

            Text("🪪 Driving License & Expiry Reminder", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            // The license number has no validation and, unlike name and phone, does not clear
            // isError when edited.
            OutlinedTextField(
                value = licenseNumber.value,
                onValueChange = { licenseNumber.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("License Number") },
                singleLine = true
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Expiry Date picker
                OutlinedButton(
                    onClick = { showDatePicker.value = true },
                    modifier = Modifier.weight(1f),
                    content = { ExpiryButtonContent(sdf, licenseExpiryDate) }
                )

                // License Document uploader
                OutlinedButton(
                    onClick = { licensePickerLauncher.launch("image/*") },
                    modifier = Modifier.weight(1f),
                    content = { LicenseDocButtonContent(licenseDocUri) }
                )
            }

            HorizontalDivider()

            Text("💳 Central Driver LANKAQR & Bank Details", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            // Like the license picker, this only launches bankQrPickerLauncher. paymentQrUri is
            // displayed here but set elsewhere.
            OutlinedButton(
                onClick = { bankQrPickerLauncher.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                content = { PaymentQrButtonContent(paymentQrUri) }
            )

            // Bank name and branch share one row at equal widths. On save, however, branch is
            // passed last to onConfirm, not next to bank name.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = bankName.value,
                    onValueChange = { bankName.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Bank Name") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = bankBranch.value,
                    onValueChange = { bankBranch.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Branch") },
                    singleLine = true
                )
            }
            // KeyboardType.Number only selects the soft keyboard layout. The value itself is not
            // filtered to digits here.
            OutlinedTextField(
                value = bankAccountNo.value,
                onValueChange = { bankAccountNo.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Account Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                value = bankAccountName.value,
                onValueChange = { bankAccountName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Account Holder Name") },
                singleLine = true
            )

            // Shown only while isError is true. That happens after a save attempt with a blank
            // name or phone, and it clears on the next edit to either field.
            if (isError.value) {
                Text("Please enter valid driver name and phone number", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Button(
                onClick = {
                    if (name.value.isNotBlank() && phone.value.isNotBlank()) {
                        // Text fields are trimmed but the URI strings and expiry timestamp are
                        // passed as stored, so empty URIs arrive as they are. Arguments follow the
                        // onConfirm parameter order: account number, then account name, then
                        // branch. For example, name "  Kamal " and phone " 0771 " arrive as
                        // "Kamal" and "0771".
                        onConfirm(
                            name.value.trim(),
                            phone.value.trim(),
                            profileImageUri.value,
                            licenseNumber.value.trim(),
                            licenseExpiryDate.longValue,
                            licenseDocUri.value,
                            paymentQrUri.value,
                            bankName.value.trim(),
                            bankAccountNo.value.trim(),
                            bankAccountName.value.trim(),
                            bankBranch.value.trim()
                        )
                    } else {
                        // For example, a name of only spaces fails isNotBlank, so onConfirm is
                        // skipped and the error text appears.
                        isError.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("SaveDriverButton"),
                shape = CircleShape,
                content = { Text("Save Driver") }
            )
        }
    }
}
