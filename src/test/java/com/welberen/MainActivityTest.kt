package com.welberen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welberen.data.local.AppDatabase
import com.welberen.data.repository.RideTrackingRepository
import com.welberen.service.RideTrackingService
import com.welberen.stubs.UpdateServer
import com.welberen.util.VersionCheckerUtil
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the drawer's items all fit
class MainActivityTest {
    // The update check asks this stand-in, which announces no newer version.
    private val server = UpdateServer(0, "1.0").also {
        System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, it.url)
        RideTrackingRepository.resetRide() // no ride left running by another test
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        System.clearProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY)
        server.close()
        AppDatabase.closeAndResetInstance()
    }

    private val home = "Today's Overview"

    private fun await(matcher: SemanticsMatcher, present: Boolean = true) = rule.waitUntil(5000) {
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun shows(text: String, present: Boolean = true) = await(hasText(text, substring = true), present)

    private fun drawer(item: String) {
        rule.onNodeWithTag("HeaderAvatar").performClick()
        rule.onNode(hasText(item) and isSelectable()).performClick()
        rule.waitForIdle()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnHomeWithBottomBarAndStartRideButton() {
        shows(home)
        MainTab.entries.forEach { rule.onNodeWithTag(it.testTag).assertExists() }
        rule.onNodeWithTag("NavStartRideFab").assertExists()
    }

    @Test
    fun startRideOnHomeStartsTheTrackingServiceAsTheButtonDoes() {
        rule.onNodeWithTag("HomeStartRide").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(RideTrackingService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component?.className)
    }

    @Test
    fun eachTabOpensItsScreenAndThePlannerTabItsSheet() {
        mapOf(
            "CrmTab" to "registered clients", "WalletTab" to "Audit log for the whole fleet",
            "GarageTab" to "vehicles registered", "SettingsTab" to "Preferences, backup and permissions", "HomeTab" to home
        ).forEach { (tab, marker) ->
            rule.onNodeWithTag(tab).performClick()
            shows(marker)
        }
        rule.onNodeWithTag("PlannerTab").performClick()
        rule.onNodeWithTag("HirePlannerOption").performClick()
        shows("Scheduled hires and long-drop fares")
        rule.onNodeWithTag("PlannerTab").performClick()
        rule.onNodeWithTag("TripHistoryOption").performClick()
        shows("Virtual Meter Rides")
    }

    @Test
    fun eachDrawerItemOpensItsScreenOverWhateverWasOpen() {
        listOf(
            "Help & Support" to "Quick start and answers", "Trip History" to "Virtual Meter Rides",
            "Check Vehicles" to "vehicles registered", "Check Analytics" to "Monthly income & expense ledger",
            "Check Riders" to "registered clients", "Hire Planner" to "Scheduled hires and long-drop fares",
            "Track Expenses" to "Audit log for the whole fleet", "Help & Support" to "Quick start and answers",
            "Settings" to "Preferences, backup and permissions", "Home" to home
        ).forEach { (item, marker) ->
            drawer(item)
            shows(marker)
        }
    }

    @Test
    fun backClosesTheOpenScreenThenReturnsHomeAndTwoQuickPressesExit() {
        drawer("Settings")
        shows("Preferences, backup and permissions")
        back()
        shows("Preferences, backup and permissions", present = false)
        rule.onNodeWithTag("WalletTab").performClick()
        shows("Audit log for the whole fleet")
        back()
        shows(home)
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
        val request = activity.nextStartedActivityForResult
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        await(hasContentDescription("Driver photo"))
        val saved = runBlocking { AppDatabase.getDatabase(rule.activity).driverDao().getDriver().first() }!!.profileImageUri
        assertTrue(File(Uri.parse(saved).path!!).run { exists() && parentFile == rule.activity.filesDir })
    }

    @Test
    fun aNewerVersionOnTheReleaseHostIsOfferedUntilPutOff() {
        UpdateServer(7, "1.7", releaseNotes = "Faster meter").use {
            System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, it.url)
            rule.activityRule.scenario.recreate()
            shows("Update available: 1.7")
            shows("Faster meter")
            rule.onNodeWithText("Later").performClick()
            shows("Update available: 1.7", present = false)
        }
    }
}
