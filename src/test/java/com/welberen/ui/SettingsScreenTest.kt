/*
 * Robolectric tests drive the settings and help screens inside an AppCompat activity backed by a
 * real Room database. They then check what each action leaves behind in preferences, database
 * rows, started intents and toasts. Each test builds a view model from its own ViewModelStore and
 * the database singleton, shows a screen through the Compose rule, and moves through it with tap.
 * Document pickers are never shown; answerPicker replies to the intent the screen started instead.
 * After every test the view models are cleared and the database singleton is closed and reset, so
 * no test sees another's rows.
 */
package com.welberen.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.welberen.R
import com.welberen.appViewModel
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.Income
import com.welberen.util.DatabaseRestoreUtil
import com.welberen.util.ServiceStateUtil
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    // An AppCompat activity (as MainActivity is), so that AppCompatDelegate sets the app's locales.
    @get:Rule(order = 0)
    val registered = TestRule { base, _ ->
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
            .addActivityIfNotPresent(ComponentName(ApplicationProvider.getApplicationContext(), AppCompatActivity::class.java))
        // The lambda returns the statement unchanged, so this rule's only effect is the
        // registration. That registration runs while JUnit applies the rules, before any statement
        // runs, so the Compose rule can resolve AppCompatActivity when it launches it.
        base
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<AppCompatActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    /**
     * This is a getter, not a stored value, so each use asks AppDatabase.getDatabase for whatever
     * instance is current at that moment.
     */
    private val db get() = AppDatabase.getDatabase(context)

    @After
    fun tearDown() {
        // The view models are cleared first, while the database they were built on is still open.
        // Resetting the instance then makes the next test open a new one.
        store.clear()
        AppDatabase.closeAndResetInstance()
    }

    private fun viewModel() = appViewModel(store, db, context)

    /**
     * The dark flag lives in remembered state, so toggling it recomposes the screen. The callback
     * also writes the flag through ServiceStateUtil, which is what the dark-mode test reads back.
     */
    private fun showSettings(vm: MainViewModel = viewModel()): MainViewModel {
        rule.setContent {
            var dark by remember { mutableStateOf(false) }
            SettingsScreen(vm, onOpenDrawer = {}, isDarkMode = dark, onDarkModeChange = {
                dark = it
                ServiceStateUtil.setDarkModeEnabled(context, it)
            })
        }
        return vm
    }

    /**
     * Counts nodes whose text equals text in the unmerged tree, so labels inside merged rows are
     * seen one by one. Unlike onNodeWithText, it gives 0 rather than failing when nothing matches.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
    private fun await(text: String) = rule.waitUntil(15_000) { count(text) > 0 }
    private fun tap(text: String, list: String = "SettingsList") {
        // Rows of a lazy list are composed only near the viewport, so the list is scrolled to the
        // row first. Without this, onNodeWithText would find no node for a row further down.
        rule.onNodeWithTag(list).performScrollToNode(hasText(text))
        rule.onNodeWithText(text, useUnmergedTree = true).performClick()
        rule.waitForIdle()
    }
    private fun income(amount: Double, note: String) = runBlocking {
        db.incomeDao().insertIncome(Income(amount = amount, date = System.currentTimeMillis(), source = note, vehicleId = 0L))
    }

    /** Answers the next picker the screen opened (create or open a document) with [file]. */
    private fun answerPicker(file: File) {
        val shadow = shadowOf(rule.activity)
        // Must come after the tap that opened the picker. It takes the intent that tap started for
        // a result and returns it as RESULT_OK with the file's Uri, as a user choosing that file
        // would.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    @Test
    fun darkModeAndLanguageAreKeptAndShown() {
        showSettings()
        tap("Dark Mode")
        await("Elevated Dark Slate Theme (Active)")
        assertTrue(ServiceStateUtil.isDarkModeEnabled(context))

        tap("Language")
        rule.onNodeWithText("Sinhala").performClick()
        rule.waitForIdle()
        assertEquals("si", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("si", getCurrentLanguageTag())
        assertEquals(1, count("Sinhala"))
        // The Sinhala resources carry the app's strings.
        val si = context.createConfigurationContext(context.resources.configuration.apply { setLocale(Locale("si")) })
        assertEquals("සැකසුම්", si.getString(R.string.settings))
    }

    /**
     * The first wait requires a positive target, so before holds a computed value rather than an
     * initial zero. idleMainLooper inside each wait runs the main-looper work the view model's
     * state depends on; after the save, the target must rise above before.
     */
    @Test
    fun dailyTargetInputsMoveTheHomeTarget() {
        val vm = showSettings()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.dynamicDailyTargetState.value.dynamicDailyTarget > 0 }
        val before = vm.dynamicDailyTargetState.value.dynamicDailyTarget
        tap("Daily Target Settings")
        rule.onNodeWithTag("target_${R.string.target_monthly_leasing}").performTextReplacement("45000")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.dynamicDailyTargetState.value.dynamicDailyTarget > before }
        assertEquals(45000.0, ServiceStateUtil.getMonthlyLeasing(context), 0.0)
        assertEquals(8.0, ServiceStateUtil.getWearAndTearRate(context), 0.0)
    }

    @Test
    fun systemRowsOpenTheirScreensAndSayWhatIsOff() {
        showSettings()
        tap("Battery Optimization")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(rule.activity.application).nextStartedActivity.action)
        tap("SMS Auto-Detection Permission")
        assertEquals("SMS Auto-Detection feature is temporarily disabled", ShadowToast.getTextOfLatestToast())
        tap("Privacy Policy & Terms")
        await(context.getString(R.string.privacy_policy_text))
        rule.onNodeWithText("Close").performClick()
        tap("Smart Bucket Allocations")
        await("Bucket Allocation Rules")
    }

    @Test
    fun backupPackageBringsBackTheDataAndSettings() {
        // Exports a package holding one income and a stored backup size of 1234, then changes both
        // (a second income, size 1) and restores from the package. The table drops from 2 rows
        // back to Fare A alone and the size returns to 1234, so restore replaces rows rather than
        // merging and brings settings back with the data.
        income(500.0, "Fare A")
        ServiceStateUtil.setLastBackupSizeBytes(context, 1234L)
        val vm = showSettings()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.allIncomesFlow.value.size == 1 }
        tap("Backup & Restore")
        val file = File(context.filesDir, "picked_backup.zip")
        tap("Export backup package", "BackupList")
        answerPicker(file)
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Backup saved" }

        income(900.0, "Fare B")
        ServiceStateUtil.setLastBackupSizeBytes(context, 1L)
        assertEquals(2, runBlocking { db.incomeDao().getAllIncomes().first() }.size)
        tap("Restore from file", "BackupList")
        answerPicker(file)
        rule.onNodeWithText("Restore").performClick()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Data restored" }
        assertEquals(listOf("Fare A"), runBlocking { db.incomeDao().getAllIncomes().first() }.map { it.source })
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.allIncomesFlow.value.map { it.source } == listOf("Fare A") }
        assertEquals(1234L, ServiceStateUtil.getLastBackupSizeBytes(context))
    }

    @Test
    fun rawDatabaseFileRestoresItsRows() {
        income(700.0, "Raw fare")
        // Room uses write-ahead logging by default, so a new row can sit in a separate -wal file.
        // The checkpoint comes before copying the main file so the copy can be expected to hold
        // the row.
        AppDatabase.checkpoint(context)
        val raw = File(context.filesDir, "copy.db")
        context.getDatabasePath("app_tuktuk_database").copyTo(raw, overwrite = true)
        // A file that is neither a package nor a database is refused and the data stays
        val text = File(context.filesDir, "notes.txt").apply { writeText("not a database") }
        assertFalse(DatabaseRestoreUtil.restoreDatabaseFromUri(context, Uri.fromFile(text)))
        assertEquals(1, runBlocking { db.incomeDao().getAllIncomes().first() }.size)
        runBlocking { db.incomeDao().deleteIncomeById(1L) }
        assertTrue(DatabaseRestoreUtil.restoreDatabaseFromUri(context, Uri.fromFile(raw)))
        assertEquals(listOf("Raw fare"), runBlocking { db.incomeDao().getAllIncomes().first() }.map { it.source })
    }

    @Test
    fun faqFiltersByCategory() {
        val vm = viewModel()
        rule.setContent { HelpSupportScreen(vm, {}, {}, isDarkMode = true, onDarkModeChange = {}) }
        val meter = "📍 How does the ride meter work?"
        val buckets = "🪣 What are smart buckets?"
        val privacy = "🔒 Is my data private?"
        tap("💰 Money", "HelpList")
        rule.onNodeWithTag("HelpList").performScrollToNode(hasText(buckets))
        // Read in order, meter is absent, buckets is shown once and privacy is absent.
        assertEquals(listOf(0, 1, 0), listOf(meter, buckets, privacy).map(::count))
        tap("🛺 Rides", "HelpList")
        rule.onNodeWithTag("HelpList").performScrollToNode(hasText(meter))
        assertEquals(listOf(1, 0, 0), listOf(meter, buckets, privacy).map(::count))
        tap("📚 All", "HelpList")
        rule.onNodeWithTag("HelpList").performScrollToNode(hasText(privacy))
        assertEquals(1, count(privacy))
        // An answer opens under its question.
        tap(privacy, "HelpList")
        await(context.getString(R.string.faq_a_offline))
    }
}
