/*
 * Shows the bottom navigation bar only while no ride is active, and handles tab taps. The bar
 * slides up into view and slides down out of view. Tapping the planner tab only opens the hire
 * drop-up sheet. Any other tab clears every overlay-screen flag, makes that tab current and
 * increments the home reset counter. All state lives in the holders passed to the constructor, so
 * these writes recompose every composable that reads the same holders.
 */
package com.welberen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BottomNavVisibilityContent(
    private val isRideActiveState: MutableState<Boolean>,
    private val isDarkMode: Boolean,
    private val currentTabState: MutableState<MainTab>,
    private val showHireDropUpMenuSheetState: MutableState<Boolean>,
    private val showAnalyticsScreenState: MutableState<Boolean>,
    private val showSettingsScreenState: MutableState<Boolean>,
    private val showHirePlannerScreenState: MutableState<Boolean>,
    private val showTripHistoryScreenState: MutableState<Boolean>,
    private val showHelpSupportScreenState: MutableState<Boolean>,
    private val homeResetTriggerState: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AnimatedVisibility(
            visible = !isRideActiveState.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            ModernBottomNavBar(
                currentTab = currentTabState.value,
                onTabSelected = { tab ->
                    if (tab == MainTab.PLANNER) {
                        // The planner never becomes the current tab, so currentTabState keeps its
                        // previous value while the sheet is open.
                        showHireDropUpMenuSheetState.value = true
                    } else {
                        showAnalyticsScreenState.value = false
                        showSettingsScreenState.value = false
                        showHirePlannerScreenState.value = false
                        showTripHistoryScreenState.value = false
                        showHelpSupportScreenState.value = false
                        currentTabState.value = tab
                        // The counter rises even when the current tab is tapped again (3 becomes
                        // 4), so readers see a change on every non-planner tap.
                        homeResetTriggerState.intValue += 1
                    }
                }
            )
        }
    }
}
