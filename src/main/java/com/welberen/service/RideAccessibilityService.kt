/*
 * Scans the text drawn on screen by ride-hailing driver apps for a completed-fare amount and hands
 * it to FloatingWidgetService for confirmation. Each window change from a package accepted by
 * NotificationParser.isRideHailingApp is flattened into one string by walking the node tree. The
 * string is skipped if unchanged since the last scan, checked for fare keywords and parsed for an
 * amount. A timestamp map keyed by app and amount drops repeats within two minutes. If the widget
 * service cannot be started, the estimated net amount goes straight to the income database on an
 * IO coroutine instead.
 */
package com.welberen.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.entity.Income
import com.welberen.util.NotificationParser
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * RideAccessibilityService reads the text drawn on the screen of PickMe, Uber, Bolt,
 * and Yango Driver apps to detect fares.
 */
class RideAccessibilityService : AccessibilityService() {

    /**
     * IO-dispatched scope used only for the database fallback; SupervisorJob keeps one failed save
     * from cancelling others, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Maps "package:amount" keys to the time in milliseconds that fare was last forwarded; entries
     * are pruned after 15 minutes whenever a new fare is accepted.
     */
    private val processedFareKeys = ConcurrentHashMap<String, Long>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the most recent screen is remembered, so switching back and forth between two screens
     * rescans each one every time.
     */
    private var lastScannedTextHash = 0

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        val eventType = event.eventType
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return
        }

        val packageName = event.packageName?.toString() ?: return
        if (!NotificationParser.isRideHailingApp(packageName)) return

        // The active window's root is preferred so the whole screen is scanned rather than just
        // the view that changed; the event source is only a fallback.
        val rootNode = rootInActiveWindow ?: event.source ?: return
        try {
            try {
                val sb = StringBuilder()
                collectNodeText(rootNode, sb)
                val fullText = sb.toString()
                if (fullText.isBlank()) return

                // Skip screens whose text has not changed since the last scan
                val textHash = fullText.hashCode()
                if (textHash == lastScannedTextHash) return
                lastScannedTextHash = textHash

                if (isFareScreen(fullText)) {
                    val amount = NotificationParser.extractAmountFromText(fullText)
                    if (amount != null) {
                        // Two-decimal rounding makes the key stable, e.g. amount 450.0 from an app
                        // gives the key "<package>:450.00".
                        val amountRounded = String.format(Locale.US, "%.2f", amount)
                        val fareKey = "$packageName:$amountRounded"

                        val currentTimeMs = System.currentTimeMillis()
                        val lastFareTimeMs = processedFareKeys[fareKey] ?: 0L

                        // If 450.00 from the same app was forwarded at time t, a repeat at t+90000
                        // ms is dropped, while one at t+130000 ms passes and refreshes the
                        // timestamp.
                        if (currentTimeMs - lastFareTimeMs < 120_000L) {
                            return
                        }
                        processedFareKeys[fareKey] = currentTimeMs

                        // Pruning runs after the current key is stored, so the new entry (age 0)
                        // always survives; keys older than 900000 ms are removed to bound the
                        // map's size.
                        processedFareKeys.entries.removeIf { currentTimeMs - it.value > 15 * 60_000L }

                        Log.d(TAG, "Fare detected on screen for $packageName: LKR $amount")
                        sendDetectedFareToFloatingWidget(packageName, amount)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error scanning accessibility node for fare", e)
            }
        } finally {
            // Only a node that differs from a fresh rootInActiveWindow lookup is recycled; errors
            // from recycling are ignored.
            if (rootNode != rootInActiveWindow) {
                try { rootNode.recycle() } catch (e: Exception) {}
            }
        }
    }

    /**
     * Depth-first, pre-order walk that appends each node's trimmed text and then its content
     * description, space-separated, adding a description equal to the text only once; a child
     * whose getChild call throws is skipped along with its subtree.
     */
    private fun collectNodeText(node: AccessibilityNodeInfo?, sb: StringBuilder) {
        if (node == null) return

        val text = node.text?.toString()?.trim()
        if (!text.isNullOrEmpty()) {
            sb.append(text).append(" ")
        }
        
        val desc = node.contentDescription?.toString()?.trim()
        if (!desc.isNullOrEmpty() && desc != text) {
            sb.append(desc).append(" ")
        }

        val count = node.childCount
        for (i in 0 until count) {
            val child = try { node.getChild(i) } catch (e: Exception) { null }
            if (child != null) {
                collectNodeText(child, sb)
            }
        }
    }

    /**
     * Case-insensitive substring match where any single keyword qualifies, e.g. "Total: LKR 450"
     * matches on both "total" and "lkr"; being substrings, "amount" also matches "amounts".
     */
    private fun isFareScreen(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        return lower.contains("fare") || 
               lower.contains("cash") || 
               lower.contains("collect") || 
               lower.contains("total") || 
               lower.contains("earned") ||
               lower.contains("trip complete") ||
               lower.contains("ride complete") ||
               lower.contains("amount") ||
               lower.contains("lkr") ||
               lower.contains("rs.")
    }

    private suspend fun saveIncomeToDatabase(packageName: String, amount: Double) {
        try {
            val db = AppDatabase.getDatabase(applicationContext)
            val incomeDao = db.incomeDao()
            val vehicleDao = db.vehicleDao()

            val twoMinutesAgo = System.currentTimeMillis() - 120_000L
            // Any stored income with the same amount in the last two minutes blocks the insert,
            // guarding against a second save of the same fare.
            val duplicates = incomeDao.countRecentIncome(amount, twoMinutesAgo)
            if (duplicates > 0) {
                Log.d(TAG, "Duplicate income entry detected in DB for LKR $amount within last 120s. Skipping.")
                return
            }

            val primaryVehicle = vehicleDao.getPrimaryVehicleSync()
            // Falls back to vehicle id 0 when no primary vehicle exists.
            val vehicleId = primaryVehicle?.id ?: 0L

            // Known packages map to fixed labels by substring; any other package keeps its full
            // name inside the label.
            val sourceName = when {
                packageName.contains("pickme") -> "PickMe Driver"
                packageName.contains("ubercab") -> "Uber Driver"
                packageName.contains("bolt") -> "Bolt Driver"
                packageName.contains("yango") -> "Yango Driver"
                else -> "Driver App ($packageName)"
            }

            val income = Income(
                amount = amount,
                date = System.currentTimeMillis(),
                source = sourceName,
                vehicleId = vehicleId
            )
            incomeDao.insertIncome(income)
            Log.d(TAG, "Successfully auto-saved LKR $amount from $sourceName screen to database!")

            // This runs on the IO dispatcher, so the toast is posted to the main looper, where
            // Toast must be shown.
            mainHandler.post {
                android.widget.Toast.makeText(
                    applicationContext,
                    "✓ $sourceName Fare LKR ${String.format(Locale.US, "%.2f", amount)} Auto-Saved!",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to auto-save fare from accessibility service", e)
        }
    }

    private fun sendDetectedFareToFloatingWidget(packageName: String, grossAmount: Double) {
        val appName = when {
            packageName.contains("pickme") -> "PickMe Driver"
            packageName.contains("ubercab") -> "Uber Driver"
            packageName.contains("bolt") -> "Bolt Driver"
            packageName.contains("yango") -> "Yango Driver"
            else -> "Driver App"
        }
        // Net is estimated as 85% of gross, e.g. a gross of 1000.0 gives 850.0.
        val estimatedNet = grossAmount * 0.85

        val intent = Intent(applicationContext, FloatingWidgetService::class.java).apply {
            action = FloatingWidgetService.ACTION_CONFIRM_DETECTED_FARE
            putExtra(FloatingWidgetService.EXTRA_APP_NAME, appName)
            putExtra(FloatingWidgetService.EXTRA_GROSS_FARE, grossAmount)
            putExtra(FloatingWidgetService.EXTRA_NET_INCOME, estimatedNet)
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // From Android O a service started while the app is in the background must be started
            // with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            Log.d(TAG, "Sent detected fare ($appName: Gross LKR $grossAmount -> Est Net LKR $estimatedNet) to FloatingWidgetService")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send fare to FloatingWidgetService", e)
            // The fallback stores the estimated net amount, not the gross fare.
            serviceScope.launch {
                saveIncomeToDatabase(packageName, estimatedNet)
            }
        }
    }

    override fun onInterrupt() {
        Log.d(TAG, "RideAccessibilityService INTERRUPTED.")
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        Log.d(TAG, "RideAccessibilityService DESTROYED.")
    }

    companion object {
        private const val TAG = "RideAccessibilitySvc"

        /**
         * Reads the colon-separated ENABLED_ACCESSIBILITY_SERVICES setting, treating a missing
         * value as empty.
         */
        fun isAccessibilityEnabled(context: Context): Boolean {
            val expectedService = context.packageName + "/" + RideAccessibilityService::class.java.canonicalName
            val enabledServices = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: ""
            // The second check passes for any enabled entry that contains this app's package name,
            // not only this exact service.
            return enabledServices.contains(expectedService) || enabledServices.contains(context.packageName)
        }
    }
}
