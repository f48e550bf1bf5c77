/*
 * Accepts broadcasts but performs no processing, only logging a debug message after returning
 * early when context or intent is null.
 */
package com.welberen.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        Log.d(TAG, "SMS Reader feature is temporarily disabled.")
    }

    companion object {
        private const val TAG = "SmsReceiver"
    }
}
