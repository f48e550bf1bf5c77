/*
 * Builds the navigation drawer's body: a header showing the driver's name, phone, photo and active
 * vehicle, then nine items that switch between the main tabs and the full-screen views layered
 * over them. Navigation state lives in one MainTab state and five Boolean flags, all owned by the
 * caller. This composable reads them to decide which item is highlighted and passes them to the
 * private helpers below, which change them. Each click first resets the flags that would outrank
 * its target, then sets the target, then launches a coroutine to close the drawer. The highlight
 * checks give Analytics and Settings priority, so no tab item is marked while either flag is set.
 */
package com.welberen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in lets this function use Material 3 APIs marked with ExperimentalMaterial3Api without
 * warnings or errors.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.MainDrawerContent(
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    driverState: State<Driver?>,
    activeVehicleState: State<Vehicle?>,
    currentTabState: MutableState<MainTab>,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    showTripHistoryState: MutableState<Boolean>,
    showHelpSupportState: MutableState<Boolean>
) {
    // Each header value falls back to a fixed text when there is no driver or vehicle yet, or when
    // the field is null, so the header never receives null.
    val driverName = driverState.value?.name ?: "Driver"
    val driverPhone = driverState.value?.phone ?: ""
    val driverPhotoUri = driverState.value?.profileImageUri ?: ""
    val vehicleName = activeVehicleState.value?.nickname ?: "My Vehicle"

    // Reading through these delegates during composition subscribes the drawer to every flag and
    // to the tab. A change to any of them recomposes it and recomputes all nine highlights. Writes
    // still go through the State objects that are handed to the helpers.
    val readShowAnalytics by showAnalyticsState

    val readShowSettings by showSettingsState

    val readCurrentTab by currentTabState

    val readShowHirePlanner by showHirePlannerState

    val readShowTripHistory by showTripHistoryState

    val readShowHelpSupport by showHelpSupportState
    // The edit-photo callback is remembered per launcher, so the header gets the same lambda
    // instance across recompositions until the launcher itself changes.
    DrawerHeaderSection(
        driverName = driverName,
        driverPhone = driverPhone,
        profileImageUri = driverPhotoUri,
        vehicleNickname = vehicleName,
        onEditProfileImageClick = remember(photoPickerLauncher) {
            {
                // Opens the system photo picker limited to images. The chosen Uri, or null if the
                // user backs out, goes to the result callback the caller registered with this
                // launcher.
                photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }
    )
    // Separates the header from the navigation items. The second divider below sets Settings and
    // Help apart from the work items.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
        color = Color(0xFF334155)
    )
    // Home is marked only when HOME is the current tab and neither Analytics nor Settings is open.
    // For example, tab HOME with Settings open marks only the Settings item.
    NavigationDrawerItem(
        label = {
            Text("Home")
        },
        selected = readCurrentTab == MainTab.HOME && !readShowAnalytics && !readShowSettings,
        onClick = remember(coroutineScope, drawerState) {
            {
                // The help, trip-history and hire-planner overlays are cleared here because
                // selectHome does not touch them. selectHome then clears Analytics and Settings,
                // so the tab ends up with nothing drawn over it. The remembered lambda is reused
                // until the scope or the drawer state changes.
                clearOverlays(showHelpSupportState, showTripHistoryState, showHirePlannerState)
                selectHome(coroutineScope, showAnalyticsState, showSettingsState, currentTabState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Analytics is marked whenever its flag is set, whatever the current tab is.
    NavigationDrawerItem(
        label = {
            Text("Check Analytics")
        },
        selected = readShowAnalytics,
        onClick = remember(coroutineScope, drawerState) {
            {
                // Only Help is cleared before Analytics opens. The tab, hire-planner and
                // trip-history values are kept, and every other item's check excludes Analytics,
                // so their highlights disappear while it is set.
                showHelpSupportState.value = false
                openAnalytics(coroutineScope, showSettingsState, showAnalyticsState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.TrendingUp,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Follows the same rule as Home, for the GARAGE tab.
    NavigationDrawerItem(
        label = {
            Text("Check Vehicles")
        },
        selected = readCurrentTab == MainTab.GARAGE && !readShowAnalytics && !readShowSettings,
        onClick = remember(coroutineScope, drawerState) {
            {
                // Uses the same reset order as Home: first the overlays, then Analytics and
                // Settings inside selectGarage.
                clearOverlays(showHelpSupportState, showTripHistoryState, showHirePlannerState)
                selectGarage(coroutineScope, showAnalyticsState, showSettingsState, currentTabState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Warehouse,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Follows the same rule as Home, for the CRM tab.
    NavigationDrawerItem(
        label = {
            Text("Check Riders")
        },
        selected = readCurrentTab == MainTab.CRM && !readShowAnalytics && !readShowSettings,
        onClick = remember(coroutineScope, drawerState) {
            {
                // Clears the overlays first, then lets selectCrm clear Analytics and Settings and
                // switch the tab.
                clearOverlays(showHelpSupportState, showTripHistoryState, showHirePlannerState)
                selectCrm(coroutineScope, showAnalyticsState, showSettingsState, currentTabState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Track Expenses also yields to the hire planner. With tab WALLET and the hire-planner flag
    // true, only the Hire Planner item is marked.
    NavigationDrawerItem(
        label = {
            Text("Track Expenses")
        },
        selected = readCurrentTab == MainTab.WALLET && !readShowAnalytics && !readShowSettings && !readShowHirePlanner,
        onClick = remember(coroutineScope, drawerState) {
            {
                clearOverlays(showHelpSupportState, showTripHistoryState, showHirePlannerState)
                // selectWallet takes the hire-planner flag as well, so the flag Track Expenses
                // checks is false once the WALLET tab is set.
                selectWallet(coroutineScope, showAnalyticsState, showSettingsState, showHirePlannerState, currentTabState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.AccountBalanceWallet,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Hire Planner is marked when its flag is set and Analytics, Settings and Trip History are all
    // off. openHirePlanner and openTripHistory each clear the other's flag, so through these items
    // only one of the two is ever marked.
    NavigationDrawerItem(
        label = {
            Text("Hire Planner")
        },
        selected = readShowHirePlanner && !readShowAnalytics && !readShowSettings && !readShowTripHistory,
        onClick = remember(coroutineScope, drawerState) {
            {
                // Help is the one overlay the helper does not clear, so it is reset here first.
                showHelpSupportState.value = false
                openHirePlanner(
                    coroutineScope,
                    showAnalyticsState,
                    showSettingsState,
                    showTripHistoryState,
                    showHirePlannerState,
                    drawerState
                )
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.List,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFF59E0B).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFFF59E0B),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFFF59E0B),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Trip History mirrors Hire Planner: it is marked only while Analytics, Settings and the hire
    // planner are all off. It uses its own accent colour, unlike the five items above.
    NavigationDrawerItem(
        label = {
            Text("Trip History")
        },
        selected = readShowTripHistory && !readShowAnalytics && !readShowSettings && !readShowHirePlanner,
        onClick = remember(coroutineScope, drawerState) {
            {
                // Clears Help, which openTripHistory leaves alone.
                showHelpSupportState.value = false
                openTripHistory(
                    coroutineScope,
                    showAnalyticsState,
                    showSettingsState,
                    showHirePlannerState,
                    showTripHistoryState,
                    drawerState
                )
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF0284C7).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFF0284C7),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFF0284C7),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Splits the work items from the Settings and Help entries.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
        color = Color(0xFF334155)
    )
    // Settings is marked purely by its own flag. Every other item's check excludes Settings,
    // except Analytics, whose flag openSettings clears.
    NavigationDrawerItem(
        label = {
            Text("Settings")
        },
        selected = readShowSettings,
        onClick = remember(coroutineScope, drawerState) {
            {
                // openSettings leaves Help alone, so it is reset here. Otherwise the Help flag
                // would stay true underneath Settings.
                showHelpSupportState.value = false
                openSettings(coroutineScope, showAnalyticsState, showHirePlannerState, showSettingsState, drawerState)
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF10B981).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFF10B981),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFF10B981),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
    // Settings and Analytics take precedence over Help in this check.
    NavigationDrawerItem(
        label = {
            Text("Help & Support")
        },
        selected = readShowHelpSupport && !readShowSettings && !readShowAnalytics,
        onClick = remember(coroutineScope, drawerState) {
            {
                // No extra clearing is needed here: openHelpSupport itself clears the Analytics
                // and Settings flags that Help's highlight check depends on.
                openHelpSupport(
                    coroutineScope,
                    showAnalyticsState,
                    showHirePlannerState,
                    showSettingsState,
                    showHelpSupportState,
                    drawerState
                )
            }
        },
        icon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Help,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF10B981).copy(alpha = 0.2f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Color(0xFF10B981),
            unselectedIconColor = Color(0xFF94A3B8),
            selectedTextColor = Color(0xFF10B981),
            unselectedTextColor = Color(0xFF94A3B8)
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
}

/** Hides the overlay screens that would otherwise stay in front of the chosen item. */
private fun clearOverlays(vararg overlays: MutableState<Boolean>) = overlays.forEach { it.value = false }

/**
 * Used by the Home item. Clears Analytics and Settings, switches the tab, then closes the drawer.
 * Clearing the overlays is left to the caller.
 */
private fun selectHome(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    currentTabState: MutableState<MainTab>,
    drawerState: DrawerState
) {
    // Both flags must be false for the Home, Vehicles, Riders and Track Expenses highlight checks
    // to pass once the tab changes.
    showAnalyticsState.value = false
    showSettingsState.value = false
    currentTabState.value = MainTab.HOME
    // DrawerState.close is a suspend call that animates the drawer shut, so it runs in a launched
    // coroutine. The state writes above are already applied and do not wait for the animation.
    coroutineScope.launch { drawerState.close() }
}

/**
 * The current tab is not changed, so it is still set underneath Analytics and becomes visible in
 * the drawer again once the Analytics flag is cleared.
 */
private fun openAnalytics(
    coroutineScope: CoroutineScope,
    showSettingsState: MutableState<Boolean>,
    showAnalyticsState: MutableState<Boolean>,
    drawerState: DrawerState
) {
    // Settings is cleared so the two items are not marked together, because the Analytics check
    // looks only at its own flag.
    showSettingsState.value = false
    showAnalyticsState.value = true
    coroutineScope.launch { drawerState.close() }
}

/**
 * Same steps as selectHome, with GARAGE as the target tab.
 */
private fun selectGarage(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    currentTabState: MutableState<MainTab>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showSettingsState.value = false
    currentTabState.value = MainTab.GARAGE
    coroutineScope.launch { drawerState.close() }
}

/**
 * Same steps as selectHome, with CRM as the target tab.
 */
private fun selectCrm(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    currentTabState: MutableState<MainTab>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showSettingsState.value = false
    currentTabState.value = MainTab.CRM
    coroutineScope.launch { drawerState.close() }
}

/**
 * Unlike the other tab selectors, it also clears the hire-planner flag, which the Track Expenses
 * check requires to be false.
 */
private fun selectWallet(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    currentTabState: MutableState<MainTab>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showSettingsState.value = false
    showHirePlannerState.value = false
    // Set last, after every flag that could hide its highlight has been cleared.
    currentTabState.value = MainTab.WALLET
    coroutineScope.launch { drawerState.close() }
}

/**
 * Keeps the current tab and clears the other views that outrank or exclude the hire planner. Trip
 * history is cleared because the Hire Planner check needs it false.
 */
private fun openHirePlanner(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showTripHistoryState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showSettingsState.value = false
    showTripHistoryState.value = false
    // Set after the resets, so the Hire Planner check sees Analytics, Settings and Trip History
    // all false.
    showHirePlannerState.value = true
    coroutineScope.launch { drawerState.close() }
}

/**
 * Mirror of openHirePlanner: the hire-planner flag is cleared because the Trip History check needs
 * it false, and the tab is kept.
 */
private fun openTripHistory(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    showTripHistoryState: MutableState<Boolean>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showSettingsState.value = false
    showHirePlannerState.value = false
    // Set once the flags the Trip History check requires to be off are cleared.
    showTripHistoryState.value = true
    coroutineScope.launch { drawerState.close() }
}

/**
 * Leaves the current tab and trip history as they are (the caller clears help). Settings outranks
 * them in the highlight checks, so only Settings appears selected.
 */
private fun openSettings(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showHirePlannerState.value = false
    showSettingsState.value = true
    coroutineScope.launch { drawerState.close() }
}

/**
 * Keeps the current tab and the trip-history flag, like openSettings. It clears the Analytics and
 * Settings flags that Help's highlight check requires to be off, plus the hire planner. Unlike the
 * other open helpers, its caller does no clearing of its own.
 */
private fun openHelpSupport(
    coroutineScope: CoroutineScope,
    showAnalyticsState: MutableState<Boolean>,
    showHirePlannerState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showHelpSupportState: MutableState<Boolean>,
    drawerState: DrawerState
) {
    showAnalyticsState.value = false
    showHirePlannerState.value = false
    showSettingsState.value = false
    // Set after the resets, so Help is marked once the drawer closes.
    showHelpSupportState.value = true
    coroutineScope.launch { drawerState.close() }
}
