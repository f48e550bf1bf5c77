/*
 * Drives MainActivity as a user would, through TestApp's rule. Tabs and drawer items are clicked
 * by test tag, and back presses go through the dispatcher. Each result is checked by waiting for a
 * marker text on the screen it opens. Every test starts from a freshly launched activity on Home.
 */
package com.welberen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welberen.service.RideTrackingService
import com.welberen.stubs.UpdateServer
import com.welberen.util.VersionCheckerUtil
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the drawer's items all fit
class MainActivityTest : TestApp() {
    private val home = "Today's Overview"

    /**
     * Matches substrings and waits up to TestApp's timeout for the text to appear, or to vanish
     * when present is false.
     */
    private fun sees(text: String, present: Boolean = true) = shows(text, present, substring = true)

    private fun drawer(item: String) {
        rule.onNodeWithTag("HeaderAvatar").performClick()
        // Only the selectable node with that label is clicked, so a screen title with the same
        // words is not taken for the drawer item.
        rule.onNode(hasText(item) and isSelectable()).performClick()
        rule.waitForIdle()
    }

    /**
     * Goes through the dispatcher on the UI thread, so the back callbacks the activity registered
     * run as they would on a real press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnHomeWithBottomBarAndStartRideButton() {
        sees(home)
        MainTab.entries.forEach { rule.onNodeWithTag(it.testTag).assertExists() }
        rule.onNodeWithTag("NavStartRideFab").assertExists()
    }

    @Test
    fun startRideOnHomeStartsTheTrackingServiceAsTheButtonDoes() {
        // Scrolled into view first, since the button can sit below the visible part of the home
        // screen.
        rule.onNodeWithTag("HomeStartRide").performScrollTo().performClick()
        rule.waitForIdle()
        // Robolectric records every started service; the next one must be the tracking service.
        assertEquals(RideTrackingService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component?.className)
    }

    @Test
    fun eachTabOpensItsScreenAndThePlannerTabItsSheet() {
        mapOf(
            "CrmTab" to "registered clients", "WalletTab" to "Audit log for the whole fleet",
            "GarageTab" to "vehicles registered", "SettingsTab" to "Preferences, backup and permissions", "HomeTab" to home
        ).forEach { (tab, marker) ->
            rule.onNodeWithTag(tab).performClick()
            sees(marker)
        }
        // The planner tab opens a sheet of options rather than a screen, so each option is picked
        // from that sheet.
        rule.onNodeWithTag("PlannerTab").performClick()
        rule.onNodeWithTag("HirePlannerOption").performClick()
        sees("Scheduled hires and long-drop fares")
        rule.onNodeWithTag("PlannerTab").performClick()
        rule.onNodeWithTag("TripHistoryOption").performClick()
        sees("Virtual Meter Rides")
    }

    @Test
    fun eachDrawerItemOpensItsScreenOverWhateverWasOpen() {
        // A list, not a map, because Help & Support appears twice; its second visit opens it over
        // the Track Expenses screen.
        listOf(
            "Help & Support" to "Quick start and answers", "Trip History" to "Virtual Meter Rides",
            "Check Vehicles" to "vehicles registered", "Check Analytics" to "Monthly income & expense ledger",
            "Check Riders" to "registered clients", "Hire Planner" to "Scheduled hires and long-drop fares",
            "Track Expenses" to "Audit log for the whole fleet", "Help & Support" to "Quick start and answers",
            "Settings" to "Preferences, backup and permissions", "Home" to home
        ).forEach { (item, marker) ->
            drawer(item)
            sees(marker)
        }
    }

    @Test
    fun backClosesTheOpenScreenThenReturnsHomeAndTwoQuickPressesExit() {
        drawer("Settings")
        sees("Preferences, backup and permissions")
        back()
        sees("Preferences, backup and permissions", present = false)
        rule.onNodeWithTag("WalletTab").performClick()
        sees("Audit log for the whole fleet")
        back()
        sees(home)
        // The first back on Home only warns with a toast; the second quick press finishes the
        // activity.
        back()
        rule.waitForIdle()
        assertEquals("Tap back again to exit WelbeRen", ShadowToast.getTextOfLatestToast())
        assertFalse(rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun aPhotoPickedInTheDrawerIsSavedAndShownInTheHeader() {
        val picked = File(rule.activity.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithTag("HeaderAvatar").performClick()
        rule.onNodeWithContentDescription("Edit Profile").performClick()
        val activity = shadowOf(rule.activity)
        // The Edit Profile press started the picker for a result. Robolectric hands that request
        // back, and receiveResult answers it with RESULT_OK and the file's URI, as a picker would.
        val request = activity.nextStartedActivityForResult
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        await(hasContentDescription("Driver photo"))
        val saved = runBlocking { db.driverDao().getDriver().first() }!!.profileImageUri
        // The stored URI must point at an existing file directly in filesDir, not at the picked
        // file in the cache.
        assertTrue(File(Uri.parse(saved).path!!).run { exists() && parentFile == rule.activity.filesDir })
    }

    @Test
    fun aNewerVersionOnTheReleaseHostIsOfferedUntilPutOff() {
        UpdateServer(7, "1.7", releaseNotes = "Faster meter").use {
            System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, it.url)
            // Replaces the URL TestApp set, then recreates the activity so that it asks this
            // server; @After clears the property again.
            rule.activityRule.scenario.recreate()
            sees("Update available: 1.7")
            sees("Faster meter")
            rule.onNodeWithText("Later").performClick()
            sees("Update available: 1.7", present = false)
        }
    }
}
