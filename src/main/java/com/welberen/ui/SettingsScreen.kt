/*
 * Builds the settings tab and its dialogs. SettingsScreen reads the driver, active vehicle and
 * bucket percentages from MainViewModel. It reads the device switches from ServiceStateUtil and
 * from system permission checks. It hands each row a show flag or state holder. The dialogs at the
 * end of SettingsScreen watch those flags and write their results through ServiceStateUtil,
 * AppCompatDelegate or the view model. While the backup sub-screen is open, it replaces the whole
 * tab. SettingsRowCard and SettingsRowTexts give the rows one shared card, icon and text layout.
 */
package com.welberen.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.R
import com.welberen.util.ServiceStateUtil
import java.util.Locale

/** The settings tab: appearance, targets and buckets, backup, device permissions, and the app's promise. */
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onNavigateBack: (() -> Unit)? = null,
    onOpenDrawer: () -> Unit,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val driver by viewModel.driver.collectAsStateWithLifecycle()
    val activeVehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    val bucketBalances by viewModel.bucketBalances.collectAsStateWithLifecycle()
    // Each dialog flag is passed to its row as a holder rather than a value, and the dialog code
    // below clears it.
    val showTargetDialog = remember { mutableStateOf(false) }
    val showLanguageDialog = remember { mutableStateOf(false) }
    val showBucketsDialog = remember { mutableStateOf(false) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    val showBackupSubScreen = remember { mutableStateOf(false) }
    // Read once when the screen enters composition. remember has no keys, so a change made outside
    // the app shows only after the screen is composed afresh, unless a row updates the holder it
    // is given.
    val isAutoMotionEnabledState = remember { mutableStateOf(ServiceStateUtil.isAutoMotionEnabled(context)) }
    val isFloatingWidgetEnabled = remember {
        // Counts as on only when the saved flag is set and overlay permission is still granted.
        mutableStateOf(ServiceStateUtil.isFloatingWidgetEnabled(context) && Settings.canDrawOverlays(context))
    }
    // Reflects whether background location was granted when the screen was first composed.
    val isBackgroundLocationEnabled = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The language row reads the chosen locale when composed; a new choice composes it afresh.
    var languageTag by remember { mutableStateOf(getCurrentLanguageTag()) }

    // The backup screen replaces the whole tab. BackHandler sends system back to the list instead
    // of leaving it. The return skips the list and every dialog below.
    if (showBackupSubScreen.value) {
        BackHandler { showBackupSubScreen.value = false }
        BackupSettingsScreen(viewModel, isDarkMode, onDarkModeChange, onOpenDrawer, { showBackupSubScreen.value = false }, modifier)
        return
    }

    Column(modifier.fillMaxSize().background(if (isDarkMode) Color(0xFF020617) else Color(0xFFF1F5F9))) {
        ScreenHeader(
            title = stringResource(R.string.settings),
            subtitle = stringResource(R.string.settings_subtitle),
            driverName = driver?.name ?: "Driver",
            activeVehicle = activeVehicle,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onBack = onNavigateBack
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("SettingsList"),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 120.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item { SettingsSectionLabel(stringResource(R.string.settings_section_appearance)) }
            item { DarkModeSettingsItem(isDarkMode, onDarkModeChange) }
            item { key(languageTag) { LanguageSettingsItem(isDarkMode, showLanguageDialog) } }
            item { SettingsSectionLabel(stringResource(R.string.settings_section_money)) }
            item { DailyTargetSettingsItem(isDarkMode, showTargetDialog) }
            item { SmartBucketsItem(isDarkMode, showBucketsDialog) }
            item { SettingsSectionLabel(stringResource(R.string.settings_section_data)) }
            item { BackupSettingsItem(context, isDarkMode, showBackupSubScreen) }
            item { SettingsSectionLabel(stringResource(R.string.settings_section_system)) }
            item { AutoMotionSettingsItem(isDarkMode, context, isAutoMotionEnabledState) }
            item { FloatingWidgetSettingsItem(isDarkMode, context, isFloatingWidgetEnabled) }
            item { LocationAccessItem(isDarkMode, context, isBackgroundLocationEnabled) }
            item { NotificationPermissionsItem(isDarkMode, context) }
            item { BatteryOptimizationItem(isDarkMode, context) }
            item { SmsSettingsItem(isDarkMode, context) }
            item { NotificationListenerSettingsItem(isDarkMode, context) }
            item { SettingsSectionLabel(stringResource(R.string.settings_section_about)) }
            item { PrivacyPolicyItem(isDarkMode, showPrivacyDialog) }
            item { SettingsSurfaceItem(isDarkMode) }
        }
    }

    // The four inputs are saved before refresh is called. The dialog then closes and a toast
    // confirms the save.
    if (showTargetDialog.value) {
        DailyTargetDialog(onDismiss = { showTargetDialog.value = false }) { leasing, insurance, fuel, wear ->
            ServiceStateUtil.saveDailyTargetInputs(context, leasing, insurance, fuel, wear)
            viewModel.refresh()
            showTargetDialog.value = false
            Toast.makeText(context, context.getString(R.string.target_saved), Toast.LENGTH_SHORT).show()
        }
    }
    if (showLanguageDialog.value) {
        LanguageDialog(languageTag, onDismiss = { showLanguageDialog.value = false }) { tag ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
            languageTag = tag
            showLanguageDialog.value = false
        }
    }
    if (showBucketsDialog.value) {
        // The same rules sheet and store as the analytics screen.
        BucketSettingsBottomSheet(
            investment = bucketBalances.investmentPercent,
            saving = bucketBalances.savingPercent,
            personal = bucketBalances.personalPercent,
            onDismiss = { showBucketsDialog.value = false },
            onSave = { inv, sav, per ->
                viewModel.updateBucketPercentages(inv, sav, per, context)
                showBucketsDialog.value = false
            }
        )
    }
    // The policy text scrolls inside the dialog, so a long text stays readable.
    if (showPrivacyDialog.value) {
        AlertDialog(
            onDismissRequest = { showPrivacyDialog.value = false },
            title = { Text(stringResource(R.string.privacy_policy_terms)) },
            text = { Text(stringResource(R.string.privacy_policy_text), Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = {
                TextButton(onClick = { showPrivacyDialog.value = false }) { Text(stringResource(R.string.settings_close)) }
            }
        )
    }
}

/** The first language of the app's chosen locales ("si", "ta", "en"), else the device's. */
fun getCurrentLanguageTag(): String =
    AppCompatDelegate.getApplicationLocales()[0]?.language ?: Locale.getDefault().language

/**
 * Upper-cased with Kotlin's locale-independent uppercase().
 */
@Composable
internal fun SettingsSectionLabel(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp),
        color = Color(0xFF10B981),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}

/** One settings row: a tinted icon, the title with an optional subtitle, an optional value, and a chevron. */
@Composable
fun SettingsItem(
    icon: ImageVector,
    iconTint: Color = Color(0xFF10B981),
    title: String,
    subtitle: String? = null,
    value: String? = null,
    isDarkMode: Boolean,
    onClick: () -> Unit
) {
    // The click modifier reaches the inner Row, so the tappable area covers the row and its
    // padding but not the card's outer 4 dp gap.
    SettingsRowCard(isDarkMode, Modifier.clickable(onClick = onClick)) {
        SettingsRowIcon(icon, iconTint)
        SettingsRowTexts(title, subtitle, isDarkMode, Modifier.weight(1f))
        if (value != null) {
            Text(value, color = Color(0xFF10B981), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFF64748B))
    }
}

/** A settings row with a switch; the whole row toggles it. */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isChecked: Boolean,
    isDarkMode: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The Row carries the toggle and the Switch gets no handler. A tap anywhere toggles once, and
    // the switch only displays isChecked.
    SettingsRowCard(isDarkMode, Modifier.toggleable(isChecked, role = Role.Switch, onValueChange = onCheckedChange)) {
        SettingsRowIcon(icon, Color(0xFF10B981))
        SettingsRowTexts(title, subtitle, isDarkMode, Modifier.weight(1f))
        Switch(
            checked = isChecked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF10B981))
        )
    }
}

/** The about card at the foot of the settings list. */
@Composable
fun SettingsSurfaceContent() {
    val context = LocalContext.current
    // Read once per composition entry. A failed lookup or a null version name shows 1.0.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0"
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.app_name), color = Color(0xFF10B981), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.settings_app_version, version), color = Color(0xFF94A3B8), fontSize = 12.sp)
        Spacer(Modifier.size(6.dp))
        Text(stringResource(R.string.settings_app_tagline), color = Color(0xFF94A3B8), fontSize = 12.sp)
    }
}

@Composable
internal fun SettingsRowCard(isDarkMode: Boolean, modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = if (isDarkMode) Color(0xFF1E293B) else Color.White,
        shadowElevation = 2.dp
    ) {
        // The caller's modifier comes before the width and padding, so click or toggle handling
        // covers the padded area.
        Row(
            modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

@Composable
private fun SettingsRowIcon(icon: ImageVector, tint: Color) {
    // A 40 dp circle in a faint shade of the tint sits behind the icon.
    Box(
        Modifier.size(40.dp).background(tint.copy(alpha = 0.15f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
    }
}

@Composable
internal fun SettingsRowTexts(title: String, subtitle: String?, isDarkMode: Boolean, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = if (isDarkMode) Color.White else Color(0xFF0F172A), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        // With no subtitle, there is no second line.
        if (subtitle != null) {
            Text(subtitle, color = if (isDarkMode) Color(0xFF94A3B8) else Color(0xFF64748B), fontSize = 12.sp)
        }
    }
}

/** Leasing, insurance, fuel buffer and wear rate behind the home screen's daily target. */
@Composable
private fun DailyTargetDialog(onDismiss: () -> Unit, onSave: (Double, Double, Double, Double) -> Unit) {
    val context = LocalContext.current
    // Whole numbers drop the decimal point, so 1500.0 shows as 1500 while 2.5 stays 2.5.
    fun text(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    // The saved values are read once when the dialog opens. After that, each field's text lives in
    // its own holder, paired with its label resource.
    val fields = remember {
        listOf(
            R.string.target_monthly_leasing to ServiceStateUtil.getMonthlyLeasing(context),
            R.string.target_yearly_insurance to ServiceStateUtil.getYearlyInsurance(context),
            R.string.target_daily_fuel_buffer to ServiceStateUtil.getDailyFuelBuffer(context),
            R.string.target_wear_rate to ServiceStateUtil.getWearAndTearRate(context)
        ).map { (label, v) -> label to mutableStateOf(text(v)) }
    }
    // Parsed on every recomposition; a field that does not parse gives null.
    val values = fields.map { it.second.value.toDoubleOrNull() }
    // Save is enabled only when all four fields parse to numbers of at least 0, which the non-null
    // assertions in its onClick rely on. A field is marked in error when it is empty, unparsable
    // or negative. Values reach onSave in the order leasing, insurance, fuel buffer, wear.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.daily_target_settings)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.target_dialog_hint), fontSize = 13.sp)
                // Each field's test tag is built from its label's resource id.
                fields.forEach { (label, state) ->
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it },
                        label = { Text(stringResource(label)) },
                        singleLine = true,
                        isError = state.value.toDoubleOrNull()?.let { it < 0 } ?: true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().testTag("target_$label")
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(values[0]!!, values[1]!!, values[2]!!, values[3]!!) },
                enabled = values.all { it != null && it >= 0 }
            ) { Text(stringResource(R.string.settings_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) } }
    )
}

/** English, Sinhala or Tamil. */
@Composable
private fun LanguageDialog(current: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.language_selection_title)) },
        text = {
            Column {
                // An option is ticked when the current tag matches it exactly. Any tag other than
                // si or ta ticks English, so a device language of fr shows English as chosen.
                listOf("en" to R.string.lang_english, "si" to R.string.lang_sinhala, "ta" to R.string.lang_tamil).forEach { (tag, name) ->
                    val selected = current == tag || (tag == "en" && current != "si" && current != "ta")
                    // The whole row is selectable and the RadioButton has no handler, so a tap
                    // anywhere on the row calls onSelect once.
                    Row(
                        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton) { onSelect(tag) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selected, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(name))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) } }
    )
}
