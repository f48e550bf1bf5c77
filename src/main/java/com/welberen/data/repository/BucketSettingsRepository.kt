/*
 * Stores three bucket percentages in SharedPreferences and exposes them as a StateFlow read from
 * storage at construction. A save clamps each value, checks the sum, writes the preferences, then
 * updates the flow, so collectors see only accepted values.
 */
package com.welberen.data.repository

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BucketSettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must follow prefs, since property initializers run in order and loadPercentages reads it;
     * missing keys give 45/25/30.
     */
    private val _bucketState = MutableStateFlow(loadPercentages())
    val bucketState: StateFlow<BucketPercentages> = _bucketState.asStateFlow()

    private fun loadPercentages(): BucketPercentages {
        val inv = prefs.getFloat(KEY_INVESTMENT, 45f)
        val s = prefs.getFloat(KEY_SAVING, 25f)
        val p = prefs.getFloat(KEY_PERSONAL, 30f)
        return BucketPercentages(inv, s, p)
    }

    fun saveBucketPercentages(inv: Float, sav: Float, per: Float): Boolean {
        // Clamp each bucket to its allowed range
        val invClamped = inv.coerceIn(40f, 50f)
        val sClamped = sav.coerceIn(20f, 25f)
        val pClamped = per.coerceIn(25f, 30f)

        val percentages = BucketPercentages(invClamped, sClamped, pClamped)
        // Clamping alone does not ensure 100: 60/25/30 becomes 50/25/30, totalling 105, so false
        // returns and nothing is stored.
        if (!percentages.isValid()) return false

        prefs.edit()
            .putFloat(KEY_INVESTMENT, percentages.investmentPercent)
            .putFloat(KEY_SAVING, percentages.savingPercent)
            .putFloat(KEY_PERSONAL, percentages.personalPercent)
            .apply()
        // Set after the edit is queued; apply() writes to disk asynchronously.
        _bucketState.value = percentages
        return true
    }

    companion object {
        private const val PREFS_NAME = "smart_bucket_prefs"
        private const val KEY_INVESTMENT = "investment_percent"
        private const val KEY_SAVING = "saving_percent"
        private const val KEY_PERSONAL = "personal_percent"
    }
}
