/*
 * Draws the main screen as layers in one full-size Box: a cropped background image, a translucent
 * dark overlay, a transparent Scaffold and, while its flag is set, the hire drop-up sheet. The
 * function keeps no state of its own. Every screen flag, the current tab and the home reset
 * counter arrive as MutableState holders, and it hands these same holders to the bottom bar,
 * floating button and focus-mode builders, so a write made in any of them recomposes the others.
 * Each builder returns a callable that is invoked on the spot.
 */
package com.welberen

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.welberen.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * MainScreenContent - background image with a dark overlay, a scaffold with bottom bar,
 * floating action button and focus-mode content, plus the hire drop-up menu sheet.
 */
@Composable
fun MainScreenContent(
    isRideActive: MutableState<Boolean>,
    isDarkMode: Boolean,
    currentTab: MutableState<MainTab>,
    showHireDropUpMenuSheet: MutableState<Boolean>,
    showAnalyticsScreen: MutableState<Boolean>,
    showSettingsScreen: MutableState<Boolean>,
    showHirePlannerScreen: MutableState<Boolean>,
    showTripHistoryScreen: MutableState<Boolean>,
    showHelpSupportScreen: MutableState<Boolean>,
    homeResetTrigger: MutableIntState,
    context: Context,
    viewModel: MainViewModel,
    onDarkModeChange: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState
) {
    // Box children draw in declaration order, so each later child sits above the earlier ones:
    // image, then overlay, then scaffold, then the sheet on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Crop scales the image to cover the whole screen at its own aspect ratio and cuts off
        // whatever spills past the edges.
        Image(
            painter = painterResource(id = R.drawable.background),
            contentDescription = "App Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Calling copy with alpha 0.7 lays this dark colour over the image at 70% opacity, so the
        // image shows through dimmed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF090D16).copy(alpha = 0.7f))
        )

        // The transparent container colour keeps the image and overlay visible behind the bars.
        // The Scaffold's innerPadding goes to FocusModeContent so its content clears the bottom
        // bar. AnimatedContent keys on isRideActive.value, and it passes its own scope and the
        // target Boolean into the focus-mode callable, so the content animates whenever the ride
        // flag flips.
        Scaffold(
            bottomBar = {
                BottomNavVisibilityContent(
                    isRideActive,
                    isDarkMode,
                    currentTab,
                    showHireDropUpMenuSheet,
                    showAnalyticsScreen,
                    showSettingsScreen,
                    showHirePlannerScreen,
                    showTripHistoryScreen,
                    showHelpSupportScreen,
                    homeResetTrigger
                )()
            },
            floatingActionButton = { StartRideFabContent(isDarkMode, isRideActive, context)() },
            floatingActionButtonPosition = FabPosition.Center,
            containerColor = Color.Transparent
        ) { innerPadding ->

            // Use AnimatedContent for smooth ride state transitions
            AnimatedContent(
                targetState = isRideActive.value,
                label = "FocusModeContent"
            ) { active ->
                FocusModeContent(
                    viewModel,
                    isDarkMode,
                    onDarkModeChange,
                    innerPadding,
                    isRideActive,
                    coroutineScope,
                    drawerState,
                    showHelpSupportScreen,
                    showSettingsScreen,
                    showAnalyticsScreen,
                    showTripHistoryScreen,
                    showHirePlannerScreen,
                    currentTab,
                    homeResetTrigger
                )(this, active)
            }
        }

        // The sheet sits outside the Scaffold and is composed only while the flag is true. Because
        // it comes last in the Box, it draws over the bars, the floating button and the focus
        // content.
        if (showHireDropUpMenuSheet.value) {
            // Neither option callback clears showHireDropUpMenuSheet; only onDismiss closes
            // the sheet. Each option clears help, analytics and settings before raising its own flag:
            // the first shows the hire planner and hides trip history, the second does the
            // reverse.
            HireDropUpMenuBottomSheet(
                onOpenHirePlanner = {
                    showHelpSupportScreen.value = false
                    showAnalyticsScreen.value = false
                    showSettingsScreen.value = false
                    showTripHistoryScreen.value = false
                    showHirePlannerScreen.value = true
                },
                onOpenTripHistory = {
                    showHelpSupportScreen.value = false
                    showAnalyticsScreen.value = false
                    showSettingsScreen.value = false
                    showHirePlannerScreen.value = false
                    showTripHistoryScreen.value = true
                },
                onDismiss = {
                    showHireDropUpMenuSheet.value = false
                }
            )
        }
    }
}
