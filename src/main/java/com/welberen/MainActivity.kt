/*
 * Hosts the app's Compose screen tree. The activity builds its view model from the database's
 * DAOs, may start the floating widget service, and sets content that carries the dark mode state
 * and an update check. MainScreen keeps navigation as remembered flags: the current tab plus
 * show-flags for full-screen pages, the drawer and sheets. It hands those same MutableState
 * objects to the drawer and the screen content, which flip them, and its back handler unwinds them
 * in a fixed priority order. Ride state is read from RideTrackingRepository: when tracking becomes
 * active the ride view opens, and leaving that view while stopped opens a summary whose fare is
 * computed here and logged through the view model.
 */
package com.welberen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.data.local.AppDatabase
import com.welberen.service.FloatingWidgetService
import com.welberen.ui.MainViewModel
import com.welberen.ui.MainViewModelFactory
import com.welberen.ui.RideSummaryBottomSheet
import com.welberen.ui.theme.AppTukTukTheme
import com.welberen.util.AppVersionInfo
import com.welberen.util.ServiceStateUtil
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Created lazily by the viewModels delegate on first access, so it survives configuration
     * changes. The factory gets nine DAOs from the database plus the application context. The
     * property is internal so MainActivityContent can read it through the activity reference it is
     * handed.
     */
    internal val viewModel: MainViewModel by viewModels {
        val database = AppDatabase.getDatabase(applicationContext)
        MainViewModelFactory(
            database.incomeDao(),
            database.expenseDao(),
            database.customerDao(),
            database.tripDao(),
            database.vehicleDocumentDao(),
            database.driverDao(),
            database.vehicleDao(),
            database.creditRideDao(),
            database.scheduledHireDao(),
            applicationContext
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The widget starts only when its stored setting is on and overlay permission is currently
        // granted, so a permission revoked after the setting was saved skips the start. Any
        // exception while starting is printed and swallowed, so the activity still opens.
        if (ServiceStateUtil.isFloatingWidgetEnabled(applicationContext) && Settings.canDrawOverlays(applicationContext)) {
            try {
                FloatingWidgetService.startService(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        setContent {
            // Dark mode is read from storage once per composition into plain remembered state.
            // Later changes arrive through onDarkModeChange in MainActivityContent, which updates
            // this state for the theme and writes it back to storage.
            val isDarkTheme = remember { mutableStateOf(ServiceStateUtil.isDarkModeEnabled(applicationContext)) }
            AppTukTukTheme(darkTheme = isDarkTheme.value) {
                MainActivityContent(applicationContext, this@MainActivity, isDarkTheme)
            }
        }
    }
}


/**
 * The activity's content: MainScreen with the activity's view model and the stored dark mode, and
 * the update check's result as a dialog once the check has found a newer version.
 */
@Composable
fun MainActivityContent(context: Context, activity: MainActivity, isDarkTheme: MutableState<Boolean>) {
    // Stays null until the check reports something. updateDismissed is only remembered, not saved,
    // so after the activity is recreated the check runs again and a dismissed dialog can reappear.
    val versionInfo = remember { mutableStateOf<AppVersionInfo?>(null) }
    var updateDismissed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once when this content enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { checkAppUpdate(context, versionInfo) }

    // The toggle first updates the state that AppTukTukTheme reads, so the theme switches at once,
    // and then persists the choice.
    MainScreen(
        viewModel = activity.viewModel,
        darkMode = isDarkTheme.value,
        onDarkModeChange = { enabled ->
            isDarkTheme.value = enabled
            ServiceStateUtil.setDarkModeEnabled(context, enabled)
        }
    )

    // Copied into a local val so the non-null check holds inside the dialog's lambdas, which read
    // it later.
    val info = versionInfo.value
    if (info != null && !updateDismissed) {
        // A forced update can't be put off: the dialog then has no Later button and stays open.
        AlertDialog(
            onDismissRequest = { if (!info.isForceUpdate) updateDismissed = true },
            title = { Text(stringResource(R.string.update_available_title, info.latestVersionName)) },
            text = { Text(info.releaseNotes.ifBlank { stringResource(R.string.update_available_text) }) },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(info.downloadUrl))) }
                }) { Text(stringResource(R.string.update_now), color = Color(0xFF10B981)) }
            },
            dismissButton = if (info.isForceUpdate) null else {
                { TextButton(onClick = { updateDismissed = true }) { Text(stringResource(R.string.update_later), color = Color(0xFF94A3B8)) } }
            },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFCBD5E1)
        )
    }
}

/**
 * Owns all top-level navigation and ride-summary state for the screen. The darkMode default reads
 * storage through the composition's context, and the default onDarkModeChange does nothing, so
 * callers that pass only the view model get a toggle that changes neither the theme nor storage.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    darkMode: Boolean = ServiceStateUtil.isDarkModeEnabled(androidx.compose.ui.platform.LocalContext.current),
    onDarkModeChange: (Boolean) -> Unit = {}
) {
    val context = androidx.compose.ui.platform.LocalContext.current

    // Each flag is a MutableState passed by reference to the drawer and the screen content, which
    // set it. Several can be true at once; the back handler below decides which one is cleared
    // first.
    val currentTab = remember { mutableStateOf(MainTab.HOME) }
    val showAnalyticsScreen = remember { mutableStateOf(false) }
    val showSettingsScreen = remember { mutableStateOf(false) }
    val showHirePlannerScreen = remember { mutableStateOf(false) }
    val showTripHistoryScreen = remember { mutableStateOf(false) }
    val showHireDropUpMenuSheet = remember { mutableStateOf(false) }
    val showHelpSupportScreen = remember { mutableStateOf(false) }
    val homeResetTrigger = remember { mutableIntStateOf(0) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()

    val driver = viewModel.driver.collectAsStateWithLifecycle()
    val activeVehicle = viewModel.activeVehicle.collectAsStateWithLifecycle()
    // Read directly from RideTrackingRepository rather than through the view model, and collected
    // only while the lifecycle is started.
    val isTrackingActive = com.welberen.data.repository.RideTrackingRepository.isTrackingActive.collectAsStateWithLifecycle()
    // A local flag for showing the ride view, separate from tracking. It can be true while
    // tracking is stopped, and the summary logic below reacts when it turns false.
    val isRideActive = remember { mutableStateOf(false) }
    val showRideSummary = remember { mutableStateOf(false) }

    var lastBackPressTime by remember { mutableLongStateOf(0L) }
    // Each press clears only the first matching state in this order: drawer, ride view, help,
    // settings, analytics, history, planner, then the tab. For example, with settings open on the
    // CRM tab, the first press closes settings, the second returns to HOME and the third shows the
    // exit toast.
    BackHandler {
        when {
            drawerState.isOpen -> {
                coroutineScope.launch { drawerState.close() }
            }
            // Hiding the ride view this way also triggers the summary effect below when tracking
            // has already stopped. If tracking is still running, it keeps running with the view
            // hidden, and the tracking effect does not reopen the view because its key has not
            // changed.
            isRideActive.value -> {
                isRideActive.value = false
            }
            showHelpSupportScreen.value -> {
                showHelpSupportScreen.value = false
            }
            showSettingsScreen.value -> {
                showSettingsScreen.value = false
            }
            showAnalyticsScreen.value -> {
                showAnalyticsScreen.value = false
            }
            showTripHistoryScreen.value -> {
                showTripHistoryScreen.value = false
            }
            showHirePlannerScreen.value -> {
                showHirePlannerScreen.value = false
            }
            currentTab.value != MainTab.HOME -> {
                currentTab.value = MainTab.HOME
            }
            else -> {
                // Two presses within 600 ms exit. For example, presses at 1000 and 1500 ms are 500
                // apart, so the app finishes; at 1000 and 1700 ms they are 700 apart, so a new
                // toast shows and 1700 becomes the new reference. The first press always toasts,
                // because the stored time starts at 0. If LocalContext is not an Activity, the
                // cast gives null and nothing happens.
                val now = System.currentTimeMillis()
                if (now - lastBackPressTime < 600L) {
                    // Exit app
                    (context as? android.app.Activity)?.finish()
                } else {
                    lastBackPressTime = now
                    android.widget.Toast.makeText(context, "Tap back again to exit WelbeRen", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    LaunchedEffect(isTrackingActive.value) {
        // Show the ride view once tracking becomes active; it is not hidden here when tracking stops.
        if (isTrackingActive.value && !isRideActive.value) {
            isRideActive.value = true
        }
    }

    // This effect also runs on first composition with the flag false. If a ride was stopped
    // earlier but its start timestamp was never cleared, the summary opens as soon as the screen
    // appears.
    LaunchedEffect(isRideActive.value) {
        // Leaving the ride view with the meter stopped (End Ride) ends the ride: its summary opens.
        if (!isRideActive.value && !isTrackingActive.value && com.welberen.data.repository.RideTrackingRepository.rideStartTimestampMillis.value != 0L) showRideSummary.value = true
    }

    // The launcher is registered here in composition and handed to the drawer. A null URI means
    // the picker was cancelled. The image is copied into internal storage, and only a non-blank
    // saved path updates the profile. The current name and phone are kept, falling back to
    // "Driver" and an empty phone when no driver record has loaded.
    val photoPickerLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            val savedPath = com.welberen.util.DriverProfileImageUtil.saveImageToInternalStorage(context, uri)
            if (!savedPath.isNullOrBlank()) {
                val name = driver.value?.name ?: "Driver"
                val phone = driver.value?.phone ?: ""
                viewModel.updateDriverProfile(name, phone, savedPath)
            }
        }
    }

    // The drawer wraps the whole screen. Its content receives the same state objects and the
    // coroutine scope, so a drawer item can switch tabs or open a page and close the drawer
    // itself.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(300.dp),
                drawerContainerColor = Color(0xFF0F172A),
                drawerContentColor = Color.White
            ) {
                MainDrawerContent(
                    photoPickerLauncher = photoPickerLauncher,
                    coroutineScope = coroutineScope,
                    drawerState = drawerState,
                    driverState = driver,
                    activeVehicleState = activeVehicle,
                    currentTabState = currentTab,
                    showAnalyticsState = showAnalyticsScreen,
                    showSettingsState = showSettingsScreen,
                    showHirePlannerState = showHirePlannerScreen,
                    showTripHistoryState = showTripHistoryScreen,
                    showHelpSupportState = showHelpSupportScreen
                )
            }
        }
    ) {
        // Gets the same flags, drawer state and scope as the drawer, so both sides see and change
        // one shared navigation state.
        MainScreenContent(
            isRideActive = isRideActive,
            isDarkMode = darkMode,
            currentTab = currentTab,
            showHireDropUpMenuSheet = showHireDropUpMenuSheet,
            showAnalyticsScreen = showAnalyticsScreen,
            showSettingsScreen = showSettingsScreen,
            showHirePlannerScreen = showHirePlannerScreen,
            showTripHistoryScreen = showTripHistoryScreen,
            showHelpSupportScreen = showHelpSupportScreen,
            homeResetTrigger = homeResetTrigger,
            context = context,
            viewModel = viewModel,
            onDarkModeChange = onDarkModeChange,
            coroutineScope = coroutineScope,
            drawerState = drawerState
        )
    }

    // The repository flows below are collected only while the summary is shown, because they are
    // inside this branch.
    if (showRideSummary.value) {
        val distanceKm = com.welberen.data.repository.RideTrackingRepository.currentDistanceKm.collectAsStateWithLifecycle()
        val rideDurationSeconds = com.welberen.data.repository.RideTrackingRepository.rideDurationSeconds.collectAsStateWithLifecycle()
        val waitingSeconds = com.welberen.data.repository.RideTrackingRepository.waitingDurationSeconds.collectAsStateWithLifecycle()
        
        val vehicle = activeVehicle.value
        // These defaults apply when there is no active vehicle: a base of 150, 100 per km, 300 per
        // hour of waiting, and a night multiplier of 1.15.
        val baseFare = vehicle?.baseFare ?: 150.0
        val perKmRate = vehicle?.perKmRate ?: 100.0
        val waitingRatePerHour = vehicle?.waitingRatePerHour ?: 300.0
        val nightFareMultiplier = vehicle?.nightFareMultiplier ?: 1.15
        
        // Remembered inside this branch, so the hour is read once each time the summary opens and
        // does not change while the sheet stays up. The summary opening is what decides the night
        // fare, not the ride's start.
        val hourOfDay = remember { java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) }
        // Night covers 22:00 up to 04:59. At 05:00 and later the normal fare applies.
        val isNightFare = hourOfDay >= 22 || hourOfDay < 5
        
        val dist = distanceKm.value
        // The base fare covers the first kilometre. Examples with the defaults: 0 km gives 0, 0.8
        // km gives 150, and 3.5 km gives 150 + 2.5 × 100 = 400.
        val fare = if (dist <= 0.0) 0.0 else if (dist <= 1.0) baseFare else baseFare + (dist - 1.0) * perKmRate
        // Waiting is charged on the time stopped, counted in whole minutes because the
        // integer division drops leftover seconds. With the default 300 per hour (5 per minute),
        // 125 s counts as 2 minutes and costs 10.0.
        val waitingCost = (waitingRatePerHour / 60.0) * (waitingSeconds.value / 60L)
        // Continuing the example: 400 plus 10 for 125 s of waiting gives 410.
        val totalRaw = fare + waitingCost
        // The multiplier applies to waiting as well as distance. At 23:00, 410 × 1.15 = 471.5.
        val finalFare = if (isNightFare) totalRaw * nightFareMultiplier else totalRaw

        // The sheet is shown the computed fare, but onLogFare records whatever amount the sheet
        // passes back. Logging adds the income, saves the repository's last completed trip if
        // there is one, resets the ride through the service, and hides the sheet. Dismissing only
        // hides it, so the ride is not reset and its start timestamp stays set.
        RideSummaryBottomSheet(
            distanceKm = distanceKm.value,
            rideDurationSeconds = rideDurationSeconds.value,
            fareCalculated = finalFare,
            activeVehicle = vehicle,
            onDismissRequest = { showRideSummary.value = false },
            onLogFare = { finalFarePaid ->
                viewModel.addIncome(finalFarePaid, "Virtual Meter Fare")
                com.welberen.data.repository.RideTrackingRepository.lastCompletedTrip.value?.let(viewModel::saveCompletedTrip)
                com.welberen.service.RideTrackingService.resetRide(context)
                showRideSummary.value = false
            }
        )
    }
}

/**
 * The driver header at the top of the drawer: the logo, then a card with the photo, an edit badge,
 * the name, the phone and the vehicle nickname.
 */
@Composable
fun DrawerHeaderSection(
    driverName: String,
    driverPhone: String,
    profileImageUri: String,
    vehicleNickname: String,
    onEditProfileImageClick: () -> Unit
) {
    // Keyed on the URI, so the file is decoded again only when the stored URI changes. A blank
    // URI, a URI with no path, a missing file, a failed decode or any exception all give null, and
    // ProfileImageContent then shows the person icon.
    val profileBitmap = remember(profileImageUri) {
        if (profileImageUri.isNotBlank()) {
            try {
                // Only the URI's path part is used, so the image is expected to be a local file,
                // such as the internal-storage path that the photo picker callback saves.
                val path = android.net.Uri.parse(profileImageUri).path
                if (path != null) {
                    val file = java.io.File(path)
                    if (file.exists()) {
                        android.graphics.BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
                    } else null
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
    }

    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // CircleShape on a full-width surface gives the logo a pill-shaped white backing.
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            shape = androidx.compose.foundation.shape.CircleShape,
            color = Color.White,
            shadowElevation = 6.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            com.welberen.DrawerLogoDisplay()
        }

        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFF1E293B),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF334155))
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // BottomEnd alignment places the edit badge, drawn second, over the lower-right of
                // the avatar circle.
                androidx.compose.foundation.layout.Box(contentAlignment = Alignment.BottomEnd) {
                    androidx.compose.material3.Surface(
                        modifier = Modifier.size(56.dp),
                        shape = CircleShape,
                        color = Color(0xFF0F172A),
                        border = androidx.compose.foundation.BorderStroke(2.dp, Color(0xFF10B981))
                    ) {
                        com.welberen.ProfileImageContent(bitmap = profileBitmap)
                    }
                    // Only this 22dp badge is clickable; tapping the photo itself does nothing.
                    androidx.compose.material3.Surface(
                        modifier = androidx.compose.ui.Modifier
                            .size(22.dp)
                            .clickable(onClick = onEditProfileImageClick),
                        shape = CircleShape,
                        color = Color(0xFF10B981),
                        border = androidx.compose.foundation.BorderStroke(1.5.dp, Color(0xFF1E293B))
                    ) {
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Profile",
                            tint = Color.White,
                            modifier = androidx.compose.ui.Modifier
                                .padding(4.dp)
                                .size(14.dp)
                        )
                    }
                }

                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(14.dp))

                androidx.compose.foundation.layout.Column {
                    androidx.compose.material3.Text(
                        text = driverName,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    androidx.compose.material3.Text(
                        text = driverPhone,
                        color = Color(0xFF10B981),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The nickname is shown with a car emoji in front of it.
                    androidx.compose.material3.Text(
                        text = "🚗 $vehicleNickname",
                        color = Color(0xFF94A3B8),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/** The app's logo mark across the drawer's top. */
@Composable
fun DrawerLogoDisplay() {
    Image(
        painter = painterResource(R.drawable.welberen_logo_vector),
        contentDescription = stringResource(R.string.app_name),
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(10.dp)
    )
}

/** The driver's photo, cropped to the circle around it, or a person icon when there is none. */
@Composable
fun ProfileImageContent(bitmap: ImageBitmap?) {
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = stringResource(R.string.cd_driver_photo),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().clip(CircleShape)
        )
    } else {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            tint = Color(0xFF94A3B8),
            modifier = Modifier.fillMaxSize().padding(10.dp)
        )
    }
}

/**
 * The caller's modifier goes on the BottomAppBar, not the outer surface, so size or offset set by
 * the caller applies to the clipped bar. Clipping to CurvedCradleShape cuts the notch into the
 * bar's top edge at its center, and the surface around the bar is transparent so whatever lies
 * behind shows through.
 */
@Composable
fun ModernBottomNavBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isRideActive: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Transparent outer background
    Surface(
        color = Color.Transparent,
        modifier = Modifier.fillMaxWidth()
    ) {
        BottomAppBar(
            modifier = modifier.clip(CurvedCradleShape(cornerRadius = 32.dp, cradleRadius = 60.dp, cradleDepth = 8.dp, filletRadius = 16.dp)),
            containerColor = Color(0xFF0F172A),
            contentColor = Color.White,
            tonalElevation = 8.dp,
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            BottomNavBarContent(currentTab = currentTab, onTabSelected = onTabSelected)
        }
    }
}

/**
 * The tabs in their declared order, half on each side of the gap that the START RIDE button sits
 * in. Choosing PLANNER is handled by the caller (it opens the drop-up sheet).
 */
@Composable
private fun RowScope.BottomNavBarContent(currentTab: MainTab, onTabSelected: (MainTab) -> Unit) {
    // The chunk size rounds up. Six tabs give two halves of three: HOME, CRM and PLANNER, then
    // SETTINGS, WALLET and GARAGE. Five tabs would split three and two. The 108dp spacer goes only
    // before the second half, and each half has weight 1, so the two halves share the remaining
    // width equally.
    MainTab.entries.chunked((MainTab.entries.size + 1) / 2).forEachIndexed { half, tabs ->
        if (half == 1) Spacer(modifier = Modifier.width(108.dp))
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceEvenly) {
            tabs.forEach { tab ->
                Box(modifier = Modifier.testTag(tab.testTag)) {
                    NavBarItem(tab = tab, currentTab = currentTab, onTabSelected = onTabSelected)
                }
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun NavBarItem(
    tab: MainTab,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    val isSelected = currentTab == tab
    // The click has no indication, so there is no ripple. The selected tab is marked only by its
    // filled icon, highlight colour and bold label.
    val interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { onTabSelected(tab) }
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        androidx.compose.material3.Icon(
            imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
            contentDescription = stringResource(tab.titleRes),
            modifier = Modifier.size(24.dp),
            tint = if (isSelected) Color(0xFF10B981) else Color(0xFF94A3B8),
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(tab.titleRes),
            color = if (isSelected) Color(0xFF10B981) else Color(0xFF94A3B8),
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HireDropUpMenuBottomSheet(
    onOpenHirePlanner: () -> Unit,
    onOpenTripHistory: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // onDismiss runs for swipe-down or outside taps, and each option also calls it after its own
    // callback. So choosing an option sets the target page's flag and then closes the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF0F172A)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Custom Sheet Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        shape = CircleShape,
                        color = Color(0xFF1E293B)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Calculate,
                            contentDescription = null,
                            tint = Color(0xFF1976D2),
                            modifier = Modifier
                                .padding(8.dp)
                                .size(18.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            "Hire & Trip Management",
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                            color = Color.White
                        )
                        Text(
                            "Select your hire service option",
                            fontSize = 11.sp,
                            color = Color(0xFF94A3B8)
                        )
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF1E293B))

            // Hire Option (Rent Fare Planner)
            Surface(
                onClick = {
                    onOpenHirePlanner()
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("HirePlannerOption"),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF1E293B),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF334155))
            ) {
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = CircleShape,
                        color = Color(0xFF0D47A1).copy(alpha = 0.6f),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF1B4F7D))
                    ) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            tint = Color(0xFF1976D2),
                            modifier = Modifier
                                .padding(10.dp)
                                .size(22.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Hire Fare Planner / Estimator",
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp,
                            color = Color.White
                        )
                        Text(
                            text = "Calculate distance slabs fare and save trip records",
                            fontSize = 11.sp,
                            color = Color(0xFFB3D9FF)
                        )
                    }
                }
            }

            // Trips History Option
            Surface(
                onClick = {
                    onOpenTripHistory()
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("TripHistoryOption"),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF1E293B),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF334155))
            ) {
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = CircleShape,
                        color = Color(0xFF0D47A1).copy(alpha = 0.6f),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF1B4F7D))
                    ) {
                        Icon(
                            imageVector = Icons.Default.History,
                            contentDescription = null,
                            tint = Color(0xFF1976D2),
                            modifier = Modifier
                                .padding(10.dp)
                                .size(22.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Hire Trips Logs & History",
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp,
                            color = Color.White
                        )
                        Text(
                            text = "View saved quick calculation records in Room database",
                            fontSize = 11.sp,
                            color = Color(0xFFB3D9FF)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passes only the view model, so MainScreen's defaults apply: dark mode is read from storage and
 * the toggle callback does nothing.
 */
@Composable
fun MainAppContent(viewModel: MainViewModel) {
    MainScreen(viewModel = viewModel)
}
