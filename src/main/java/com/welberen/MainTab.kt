/*
 * Defines the tabs of the bottom bar, each carrying its label string resource, a filled icon for
 * the selected state, an outlined icon otherwise, and a test tag for UI tests. The declaration
 * order is the display order: BottomNavBarContent splits the entries into two halves around the
 * center gap, so the first three sit on the left and the last three on the right.
 */
package com.welberen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AccountBalanceWallet as OutlinedAccountBalanceWallet
import androidx.compose.material.icons.outlined.CalendarMonth as OutlinedCalendarMonth
import androidx.compose.material.icons.outlined.DirectionsCar as OutlinedDirectionsCar
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.People as OutlinedPeople
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Adding or reordering entries moves tabs between the halves; with seven entries, the left half
 * would take four.
 */
enum class MainTab(
    val titleRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
) {
    /**
     * HOME is the tab MainScreen starts on, and the one the back handler returns to before
     * offering to exit.
     */
    HOME(R.string.tab_home, Icons.Filled.Home, Icons.Outlined.OutlinedHome, "HomeTab"),
    CRM(R.string.tab_crm, Icons.Filled.People, Icons.Outlined.OutlinedPeople, "CrmTab"),
    /**
     * Selecting PLANNER opens the drop-up sheet rather than a plain tab page.
     */
    PLANNER(R.string.nav_hire_planner, Icons.Filled.CalendarMonth, Icons.Outlined.OutlinedCalendarMonth, "PlannerTab"),
    SETTINGS(R.string.settings, Icons.Filled.Settings, Icons.Outlined.OutlinedSettings, "SettingsTab"),
    WALLET(R.string.tab_wallet, Icons.Filled.AccountBalanceWallet, Icons.Outlined.OutlinedAccountBalanceWallet, "WalletTab"),
    GARAGE(R.string.tab_garage, Icons.Filled.DirectionsCar, Icons.Outlined.OutlinedDirectionsCar, "GarageTab")
}
