package com.welberen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.welberen.ui.CRMScreen
import com.welberen.ui.DashboardScreen
import com.welberen.ui.GarageScreen
import com.welberen.ui.HirePlannerScreen
import com.welberen.ui.MainViewModel
import com.welberen.ui.SettingsScreen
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
    // Branch on tab, not currentTab.value, because the container picks which tab this content
    // shows, and during a transition that can differ from currentTab. Each branch is its own call
    // site, so its remembered lambdas last only while that branch is shown.
    when (tab) {
        MainTab.HOME    -> {
            // The unkeyed remember blocks capture the MutableState holders from the first
            // composition, so passing different holders later would have no effect here.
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
                    currentTab.value = t
                }},
                currentTab = currentTab.value,
                homeResetTrigger = homeResetTrigger.intValue,
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                onStartRideClick = remember { { isRideActive.value = true } }
            )
        }
        // The drawer-open lambda is keyed on coroutineScope and drawerState, so a new scope or
        // drawer gets a new lambda instead of one still bound to the old pair.
        MainTab.CRM     -> CRMScreen(
            viewModel      = viewModel,
            modifier       = Modifier.fillMaxSize(),
            onOpenDrawer   = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            },
            isDarkMode        = isDarkMode,
            onDarkModeChange  = onDarkModeChange
        )
        MainTab.PLANNER -> HirePlannerScreen(viewModel = viewModel, modifier = Modifier.fillMaxSize(),
            onOpenDrawer = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            }, isDarkMode = isDarkMode, onDarkModeChange = onDarkModeChange)
        MainTab.SETTINGS -> SettingsScreen(
            viewModel = viewModel,
            onOpenDrawer = remember(coroutineScope, drawerState) {
                { coroutineScope.launch { drawerState.open() } }
            },
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            modifier = Modifier.fillMaxSize()
        )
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
