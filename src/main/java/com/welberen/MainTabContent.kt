/*
 * Chooses what fills the main screen's body. FocusModeContent shows the ride view while a ride
 * runs. Otherwise it shows the first open overlay screen, or an AnimatedContent keyed on
 * currentTab whose content, built by mainTabContent, calls MainTabContent to map each MainTab to
 * its screen. The same MutableState holders pass down every level: screens write them in callbacks
 * (closing an overlay, switching tab, starting or ending a ride), and the next recomposition reads
 * them to pick what shows. Each screen gets a drawer-opening action launched in coroutineScope,
 * since DrawerState.open suspends.
 */
package com.welberen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.welberen.service.RideTrackingService
import com.welberen.ui.ActiveRideScreen
import com.welberen.ui.AnalyticsScreen
import com.welberen.ui.CRMScreen
import com.welberen.ui.DashboardScreen
import com.welberen.ui.GarageScreen
import com.welberen.ui.HelpSupportScreen
import com.welberen.ui.HirePlannerScreen
import com.welberen.ui.MainViewModel
import com.welberen.ui.SettingsScreen
import com.welberen.ui.TripHistoryScreen
import com.welberen.ui.WalletScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content shown for the selected tab inside the main screen's animated container. */
@Composable
internal fun MainTabContent(
    viewModel: MainViewModel,
    tab: MainTab,
    currentTab: MutableState<MainTab>,
    homeResetTrigger: MutableIntState,
    drawerState: DrawerState,
    coroutineScope: CoroutineScope,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    showAnalyticsScreen: MutableState<Boolean>,
    showSettingsScreen: MutableState<Boolean>,
    isRideActive: MutableState<Boolean>
) {
    // The tab comes from AnimatedContent's content lambda, not from currentTab. During a
    // transition that lambda runs for both the outgoing and the incoming tab, so two of these
    // branches can be composed at once.
    when (tab) {
        MainTab.HOME    -> {
            // Read here because LocalContext.current can only be read during composition, not
            // inside the click lambda below that uses it to start the service.
            val context = LocalContext.current
            // The drawer action is keyed on coroutineScope and drawerState, so it is rebuilt if
            // either instance changes. The unkeyed lambdas keep the holders they first captured,
            // and they read or write each holder's value only when invoked.
            DashboardScreen(
                viewModel = viewModel,
                modifier  = Modifier.fillMaxSize(),
                onOpenDrawer = remember(coroutineScope, drawerState) {
                    { coroutineScope.launch { drawerState.open() } }
                },
                onOpenAnalytics = remember { { showAnalyticsScreen.value = true } },
                onTabChange     = remember { { t ->
                    // Dismiss any overlay before switching tabs.
                    showAnalyticsScreen.value = false
                    showSettingsScreen.value  = false
                    // This write becomes AnimatedContent's targetState in FocusModeContent, so the
                    // new tab slides in. Only the analytics and settings flags are cleared first;
                    // the other overlay flags keep their values.
                    currentTab.value = t
                }},
                currentTab = currentTab.value,
                homeResetTrigger = homeResetTrigger.intValue,
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                onStartRideClick = remember {
                    { isRideActive.value = true; RideTrackingService.startService(context) }
                }
            )
        }
        // CRM gets only the shared drawer action and dark-mode pair, with no tab-switch, overlay
        // or ride callbacks.
        MainTab.CRM     -> CRMScreen(
            viewModel      = viewModel,
            modifier       = Modifier.fillMaxSize(),
            onOpenDrawer   = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            },
            isDarkMode        = isDarkMode,
            onDarkModeChange  = onDarkModeChange
        )
        // The same HirePlannerScreen is also shown as an overlay by FocusModeContent when
        // showHirePlannerScreen is set; this is the tab copy.
        MainTab.PLANNER -> HirePlannerScreen(viewModel = viewModel, modifier = Modifier.fillMaxSize(),
            onOpenDrawer = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            }, isDarkMode = isDarkMode, onDarkModeChange = onDarkModeChange)
        // As a tab, SettingsScreen is passed no onNavigateBack, unlike the overlay copy in
        // FocusModeContent, which clears showSettingsScreen.
        MainTab.SETTINGS -> SettingsScreen(
            viewModel = viewModel,
            onOpenDrawer = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            },
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            modifier = Modifier.fillMaxSize()
        )
        // Wallet and Garage follow the same shape as the Planner tab: view model, full size,
        // drawer action and dark mode only.
        MainTab.WALLET -> {
            WalletScreen(viewModel = viewModel, modifier = Modifier.fillMaxSize(),
                onOpenDrawer = remember(coroutineScope, drawerState) {
                    { coroutineScope.launch { drawerState.open() } }
                }, isDarkMode = isDarkMode, onDarkModeChange = onDarkModeChange)
        }
        MainTab.GARAGE -> {
            GarageScreen(viewModel = viewModel, modifier = Modifier.fillMaxSize(),
                onOpenDrawer = remember(coroutineScope, drawerState) {
                    { coroutineScope.launch { drawerState.open() } }
                }, isDarkMode = isDarkMode, onDarkModeChange = onDarkModeChange)
        }
    }
}


/** The main screen's body: the ride view while a ride runs, else an open overlay screen or the tab. */
internal class FocusModeContent(
    private val viewModel: MainViewModel,
    private val isDarkMode: Boolean,
    private val onDarkModeChange: (Boolean) -> Unit,
    private val innerPadding: PaddingValues,
    private val isRideActive: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showHelpSupportScreen: MutableState<Boolean>,
    private val showSettingsScreen: MutableState<Boolean>,
    private val showAnalyticsScreen: MutableState<Boolean>,
    private val showTripHistoryScreen: MutableState<Boolean>,
    private val showHirePlannerScreen: MutableState<Boolean>,
    private val currentTab: MutableState<MainTab>,
    private val homeResetTrigger: MutableIntState
) {
    /**
     * Calling an instance like a function composes the body. The rideActive argument picks the
     * branch, while isRideActive is only written, by onEndRide. For example, onEndRide sets the
     * holder to false, and the Box branch appears once a later call passes rideActive as false.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, rideActive: Boolean) {
        // The ride view fills the whole area, with no innerPadding applied.
        if (rideActive) {
            ActiveRideScreen(
                viewModel = viewModel,
                onEndRide = { isRideActive.value = false },
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Only the top inset from innerPadding is applied; the bottom and side values are not
            // used here.
            Box(modifier = Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding())) {
                // Overlays are checked in a fixed order: help, settings, analytics, trip history,
                // hire planner, then the tabs. If two flags are true, the earlier one wins. For
                // example, with showSettingsScreen and showAnalyticsScreen both true, Settings
                // shows, and closing it reveals Analytics.
                if (showHelpSupportScreen.value) {
                    HelpSupportScreen(
                        viewModel = viewModel,
                        onNavigateBack = { showHelpSupportScreen.value = false },
                        onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                        isDarkMode = isDarkMode,
                        onDarkModeChange = onDarkModeChange,
                        modifier = Modifier.fillMaxSize()
                    )
                } else if (showSettingsScreen.value) {
                    // Back clears only this flag, so the next flag in the chain that is still
                    // true, or else the tab content, shows next.
                    SettingsScreen(
                        viewModel = viewModel,
                        onNavigateBack = { showSettingsScreen.value = false },
                        onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                        isDarkMode = isDarkMode,
                        onDarkModeChange = onDarkModeChange,
                        modifier = Modifier.fillMaxSize()
                    )
                } else if (showAnalyticsScreen.value) {
                    // This screen names its drawer callback onProfile, but it runs the same
                    // drawer-opening launch as the others.
                    AnalyticsScreen(
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                        onBack = { showAnalyticsScreen.value = false },
                        onProfile = { coroutineScope.launch { drawerState.open() } },
                        isDarkMode = isDarkMode,
                        onDarkModeChange = onDarkModeChange
                    )
                } else if (showTripHistoryScreen.value) {
                    // As with the other overlays, back clears only showTripHistoryScreen.
                    TripHistoryScreen(
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                        onBack = { showTripHistoryScreen.value = false },
                        onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                        isDarkMode = isDarkMode,
                        onDarkModeChange = onDarkModeChange
                    )
                } else if (showHirePlannerScreen.value) {
                    // Unlike the other overlays, this one is given no back callback, only the
                    // drawer action and dark-mode pair.
                    HirePlannerScreen(
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                        onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                        isDarkMode = isDarkMode,
                        onDarkModeChange = onDarkModeChange
                    )
                } else {
                    // transitionSpec is remembered without keys because it reads only initialState
                    // and targetState from its receiver. When the target's ordinal is higher, the
                    // new tab enters from the right (offset of full width) and the old one leaves
                    // to the left. Otherwise the directions flip. SizeTransform(clip = false) lets
                    // the sliding content draw outside the container bounds during the move. The
                    // content lambda is rebuilt on each recomposition from the current parameters.
                    AnimatedContent(
                        targetState = currentTab.value,
                        // Slide in from the side of the tab being moved towards
                        transitionSpec = remember<AnimatedContentTransitionScope<MainTab>.() -> ContentTransform> {
                            {
                                (if (targetState.ordinal > initialState.ordinal) {
                                    (slideInHorizontally { it } + fadeIn()) togetherWith
                                        (slideOutHorizontally { -it } + fadeOut())
                                } else {
                                    (slideInHorizontally { -it } + fadeIn()) togetherWith
                                        (slideOutHorizontally { it } + fadeOut())
                                }) using SizeTransform(clip = false)
                            }
                        },
                        label = "MainScreenTabTransition",
                        content = com.welberen.mainTabContent(
                            viewModel,
                            coroutineScope,
                            drawerState,
                            isDarkMode,
                            onDarkModeChange,
                            currentTab,
                            homeResetTrigger,
                            showAnalyticsScreen,
                            showSettingsScreen,
                            isRideActive
                        )
                    )
                }
            }
        }
    }
}

/** The per-tab content of the tab transition in [FocusModeContent]. */
internal fun mainTabContent(
    viewModel: MainViewModel,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    currentTab: MutableState<MainTab>,
    homeResetTrigger: MutableIntState,
    showAnalyticsScreen: MutableState<Boolean>,
    showSettingsScreen: MutableState<Boolean>,
    isRideActive: MutableState<Boolean>
): @Composable AnimatedContentScope.(MainTab) -> Unit = { tab ->
    MainTabContent(
        viewModel, tab, currentTab, homeResetTrigger, drawerState, coroutineScope, isDarkMode,
        onDarkModeChange, showAnalyticsScreen, showSettingsScreen, isRideActive
    )
}
