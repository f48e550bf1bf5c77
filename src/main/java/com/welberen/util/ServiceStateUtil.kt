/*
 * Keeps the app's settings and one-time flags in a single private SharedPreferences file, with a
 * getter and setter per key. Each getter supplies its own default when the key has never been
 * written. Most setters save with apply, which returns at once and writes to disk in the
 * background, while a few use commit, which writes before returning. isMileageTrackerEnabled and
 * setOnDuty also reach the running system, and the two JSON methods copy the whole file out and
 * back while keeping each value's stored type.
 */
package com.welberen.util

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.welberen.service.MileageTrackerService
import org.json.JSONObject

/**
 * A singleton with no cached state: every method reopens the preferences file by name, so values
 * written anywhere in the app are seen on the next read.
 */
object ServiceStateUtil {
    /**
     * Every key below lives in this one file, which is why export and import cover all of them
     * together; changing the name would leave saved values behind in the old file.
     */
    private const val PREFS_NAME = "apptuktuk_service_prefs"
    /**
     * The key strings are what is persisted, so changing one makes its getter fall back to the
     * default and orphans the stored value.
     */
    private const val KEY_AUTO_MOTION = "pref_auto_motion_enabled"
    private const val KEY_MILEAGE_SERVICE = "pref_mileage_service_enabled"
    private const val KEY_FLOATING_WIDGET_ENABLED = "pref_floating_widget_enabled"
    private const val KEY_ONBOARDING_COMPLETE = "pref_is_onboarding_complete"
    private const val KEY_INITIAL_SEED_DONE = "pref_has_seeded_initial_data"
    private const val KEY_DARK_MODE = "pref_is_dark_mode_enabled"
    private const val KEY_SELECTED_GOOGLE_ACCOUNT = "pref_selected_google_account"
    private const val KEY_LAST_CLOUD_SYNC_TIME = "pref_last_cloud_sync_timestamp"
    private const val KEY_DRIVE_AUTO_BACKUP = "pref_drive_auto_backup"
    private const val KEY_CELLULAR_BACKUP = "pref_cellular_backup_enabled"
    /**
     * These three keys hold Long byte counts; the import method lists them by name so that small
     * counts parsed back from JSON as Integer are still stored as Long.
     */
    private const val KEY_TOTAL_DRIVE_QUOTA = "pref_total_drive_quota_bytes"
    private const val KEY_TOTAL_DRIVE_USAGE = "pref_total_drive_usage_bytes"
    private const val KEY_LAST_BACKUP_SIZE = "pref_last_backup_size_bytes"
    private const val KEY_BACKUP_HOUR = "pref_backup_hour"
    private const val KEY_BACKUP_MINUTE = "pref_backup_minute"

    /**
     * Returns 0 until a quota has been saved, so callers cannot tell "unknown" from a real zero.
     */
    fun getTotalDriveQuotaBytes(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_TOTAL_DRIVE_QUOTA, 0L)
    }

    fun setTotalDriveQuotaBytes(context: Context, quotaBytes: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_TOTAL_DRIVE_QUOTA, quotaBytes)
            .apply()
    }

    fun getTotalDriveUsageBytes(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_TOTAL_DRIVE_USAGE, 0L)
    }

    fun setTotalDriveUsageBytes(context: Context, usageBytes: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_TOTAL_DRIVE_USAGE, usageBytes)
            .apply()
    }

    /**
     * Unlike the other switches here, cellular backup defaults to enabled when never set.
     */
    fun isCellularBackupEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_CELLULAR_BACKUP, true)
    }

    fun setCellularBackupEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CELLULAR_BACKUP, enabled)
            .apply()
    }

    fun getLastBackupSizeBytes(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_BACKUP_SIZE, 0L)
    }

    fun setLastBackupSizeBytes(context: Context, sizeBytes: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_BACKUP_SIZE, sizeBytes)
            .apply()
    }

    /**
     * With nothing saved, the backup time reads as 2:15.
     */
    fun getBackupHour(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_BACKUP_HOUR, 2)
    }

    fun getBackupMinute(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_BACKUP_MINUTE, 15)
    }

    /**
     * Hour and minute go through one editor, so readers never see a new hour paired with an old
     * minute; neither value is range-checked.
     */
    fun setBackupTime(context: Context, hour: Int, minute: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_BACKUP_HOUR, hour)
            .putInt(KEY_BACKUP_MINUTE, minute)
            .apply()
    }

    fun isGoogleDriveAutoBackupEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DRIVE_AUTO_BACKUP, false)
    }

    fun setGoogleDriveAutoBackupEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DRIVE_AUTO_BACKUP, enabled)
            .apply()
    }

    fun isDarkModeEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DARK_MODE, false)
    }

    fun setDarkModeEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DARK_MODE, enabled)
            .apply()
    }

    /**
     * Returns an empty string when no account has been chosen; the elvis also covers a null from
     * the platform call.
     */
    fun getSelectedGoogleAccount(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_GOOGLE_ACCOUNT, "") ?: ""
    }

    fun setSelectedGoogleAccount(context: Context, accountName: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_GOOGLE_ACCOUNT, accountName)
            .apply()
    }

    /**
     * The timestamp is kept as whatever text the caller passes in, never parsed; "Never" is
     * returned until the first save.
     */
    fun getLastCloudSyncTimestamp(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CLOUD_SYNC_TIME, "Never") ?: "Never"
    }

    /**
     * Uses commit, so the caller blocks until the value is on disk; the success result is ignored.
     */
    fun setLastCloudSyncTimestamp(context: Context, timestampStr: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_CLOUD_SYNC_TIME, timestampStr)
            .commit()
    }

    // Daily target config keys
    private const val KEY_MONTHLY_LEASING = "pref_monthly_leasing"
    /**
     * These values are stored as Float even though callers work in Double.
     */
    private const val KEY_YEARLY_INSURANCE = "pref_yearly_insurance"
    private const val KEY_DAILY_FUEL_BUFFER = "pref_daily_fuel_buffer"
    private const val KEY_WEAR_TEAR_RATE = "pref_wear_tear_rate"
    private const val KEY_BUCKET_INVESTMENT = "pref_bucket_investment"
    private const val KEY_BUCKET_SAVINGS = "pref_bucket_savings"
    private const val KEY_BUCKET_PERSONAL = "pref_bucket_personal"

    /**
     * Reads widen the stored Float, so a saved amount keeps only float precision (about seven
     * significant digits); 15000.0 round-trips exactly.
     */
    fun getMonthlyLeasing(context: Context): Double {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_MONTHLY_LEASING, 15000f).toDouble()
    }

    fun getYearlyInsurance(context: Context): Double {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_YEARLY_INSURANCE, 18000f).toDouble()
    }

    fun getDailyFuelBuffer(context: Context): Double {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_DAILY_FUEL_BUFFER, 1200f).toDouble()
    }

    fun getWearAndTearRate(context: Context): Double {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_WEAR_TEAR_RATE, 8.0f).toDouble()
    }

    /**
     * wearRate has a default, so a call that omits it resets the stored rate to 8.0 rather than
     * leaving the earlier value in place.
     */
    fun saveDailyTargetInputs(context: Context, leasing: Double, insurance: Double, fuelBuffer: Double, wearRate: Double = 8.0) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_MONTHLY_LEASING, leasing.toFloat())
            .putFloat(KEY_YEARLY_INSURANCE, insurance.toFloat())
            .putFloat(KEY_DAILY_FUEL_BUFFER, fuelBuffer.toFloat())
            .putFloat(KEY_WEAR_TEAR_RATE, wearRate.toFloat())
            .apply()
    }

    /**
     * The defaults 50, 20 and 30 add up to 100, but nothing here checks that saved values do.
     */
    fun getBucketPercentages(context: Context): Triple<Float, Float, Float> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val inv = prefs.getFloat(KEY_BUCKET_INVESTMENT, 50f)
        val sav = prefs.getFloat(KEY_BUCKET_SAVINGS, 20f)
        val per = prefs.getFloat(KEY_BUCKET_PERSONAL, 30f)
        return Triple(inv, sav, per)
    }

    /**
     * All three percentages are written in one edit, with no check on their sum or range.
     */
    fun saveBucketPercentages(context: Context, inv: Float, sav: Float, per: Float) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_BUCKET_INVESTMENT, inv)
            .putFloat(KEY_BUCKET_SAVINGS, sav)
            .putFloat(KEY_BUCKET_PERSONAL, per)
            .apply()
    }

    fun isOnboardingComplete(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ONBOARDING_COMPLETE, false)
    }

    /**
     * Written with commit so the flag is on disk before the caller moves on.
     */
    fun setOnboardingComplete(context: Context, complete: Boolean = true) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONBOARDING_COMPLETE, complete)
            .commit()
    }

    fun hasSeededInitialData(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_INITIAL_SEED_DONE, false)
    }

    /**
     * Also committed synchronously; passing false clears the flag so the check reports false
     * again.
     */
    fun setSeededInitialData(context: Context, done: Boolean = true) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INITIAL_SEED_DONE, done)
            .commit()
    }

    /**
     * Returns false when the ActivityManager cannot be obtained; otherwise it scans the running
     * services and matches on the fully qualified class name.
     */
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        // getRunningServices is deprecated, and on newer Android versions it lists only the
        // calling app's own services, which is enough for checking this app's service.
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun isAutoMotionEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_MOTION, false)
    }

    fun setAutoMotionEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTO_MOTION, enabled)
            .apply()
    }

    /**
     * Reports true if the service is actually running or the saved flag is set, so it stays true
     * after setMileageTrackerEnabled(false) for as long as the service keeps running.
     */
    fun isMileageTrackerEnabled(context: Context): Boolean {
        return isServiceRunning(context, MileageTrackerService::class.java) ||
               context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                   .getBoolean(KEY_MILEAGE_SERVICE, false)
    }

    fun setMileageTrackerEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MILEAGE_SERVICE, enabled)
            .apply()
    }

    fun isFloatingWidgetEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_FLOATING_WIDGET_ENABLED, false)
    }

    fun setFloatingWidgetEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FLOATING_WIDGET_ENABLED, enabled)
            .commit()
    }

    // Driver's Duty Status Control
    private const val KEY_DRIVER_ON_DUTY = "pref_is_driver_on_duty"

    /**
     * When never set, the driver counts as on duty.
     */
    fun isOnDuty(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DRIVER_ON_DUTY, true) // Defaults to On Duty
    }

    /**
     * The flag is committed before any service is touched, so code started by the calls below
     * already reads the new state.
     */
    fun setOnDuty(context: Context, onDuty: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DRIVER_ON_DUTY, onDuty)
            .commit() // Immediate commit

        // Going off duty stops the mileage service and unregisters transitions whether or not
        // auto-motion is on; going back on duty only re-registers transitions and does not restart
        // the mileage service.
        if (!onDuty) {
            // Off Duty: Auto-stop any active background tracking services
            MileageTrackerService.stopService(context)
            ActivityRecognitionHelper.unregisterActivityTransitions(context)
        } else {
            // Back On Duty: Re-register activity transitions if Auto-motion is active
            if (isAutoMotionEnabled(context)) {
                ActivityRecognitionHelper.registerActivityTransitions(context)
            }
        }
    }

    /**
     * Serializes all current ServiceStateUtil SharedPreferences values into a JSON string.
     */
    fun exportPreferencesToJson(context: Context): String {
        // prefs.all returns every stored key with its typed value, so the export has no fixed key
        // list.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = JSONObject()
        val allPrefs = prefs.all
        for ((key, value) in allPrefs) {
            // Numbers lose their Kotlin type in the JSON text, e.g. a stored 8.0f is written as 8
            // and reads back as an Integer, which the import has to undo.
            json.put(key, value)
        }
        return json.toString()
    }

    /**
     * Imports a JSON configuration string and overwrites local ServiceStateUtil SharedPreferences.
     */
    fun importPreferencesFromJson(context: Context, jsonString: String): Boolean {
        // Any failure, such as malformed JSON, is logged and returns false; because commit is
        // never reached, no values change.
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The editor only adds or overwrites keys; stored keys that are absent from the JSON
            // are kept.
            val editor = prefs.edit()
            val json = JSONObject(jsonString)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key)
                // Branch order matters: the key-named float and long branches must come before the
                // generic Int check. Example: an exported leasing of 15000 is parsed as Integer
                // 15000, and stored with putInt it would make getFloat throw a ClassCastException.
                when {
                    value is Boolean -> editor.putBoolean(key, value)
                    // Daily target and bucket keys are always stored as floats
                    key == KEY_MONTHLY_LEASING || key == KEY_YEARLY_INSURANCE || key == KEY_DAILY_FUEL_BUFFER || key == KEY_WEAR_TEAR_RATE || key.startsWith("pref_bucket_") ->
                        editor.putFloat(key, (value as? Number)?.toFloat() ?: 0f)
                    // Whole numbers that fit an int come back as Integer: the Long keys stay longs.
                    key == KEY_TOTAL_DRIVE_QUOTA || key == KEY_TOTAL_DRIVE_USAGE || key == KEY_LAST_BACKUP_SIZE ->
                        editor.putLong(key, (value as? Number)?.toLong() ?: 0L)
                    // Only numbers too large for an Int reach here as Long, for keys not named
                    // above.
                    value is Long -> editor.putLong(key, value)
                    // Any other decimal value is narrowed to Float, matching how this object
                    // stores fractional settings.
                    value is Double -> editor.putFloat(key, value.toFloat())
                    value is Float -> editor.putFloat(key, value)
                    // Int keys such as the backup hour and minute come back as Integer and are
                    // stored as Int.
                    value is Int -> editor.putInt(key, value)
                    // Values of any other type, including JSON null, nested objects and arrays,
                    // match no branch and are skipped.
                    value is String -> editor.putString(key, value)
                }
            }
            // All imported values are written together in one synchronous commit, whose result is
            // ignored; true is returned either way.
            editor.commit()
            true
        } catch (e: Exception) {
            Log.e("ServiceStateUtil", "Failed to import preferences from JSON", e)
            false
        }
    }
}
