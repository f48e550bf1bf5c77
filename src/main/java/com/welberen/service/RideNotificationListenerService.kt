/*
 * Receives the notification listener lifecycle for ride-hailing driver apps, logging connection,
 * disconnection and each posted notification without reading its contents. An IO coroutine scope
 * lives as long as the service and is cancelled in onDestroy.
 */
package com.welberen.service

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Notification listener service for ride-hailing driver apps.
 *
 * NOTE: Notification handling is currently DISABLED; events are only logged.
 */
class RideNotificationListenerService : NotificationListenerService() {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings; the scope ends
     * in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d(TAG, "NotificationListenerService CONNECTED successfully!")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.d(TAG, "NotificationListenerService DISCONNECTED.")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // sbn is never inspected, so null and non-null notifications take the same path.
        super.onNotificationPosted(sbn)

        // Feature is disabled. All incoming notifications are ignored.
        Log.d(TAG, "Notification Listener feature is temporarily disabled.")
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    companion object {
        private const val TAG = "RideNotificationService"

        /**
         * Currently disabled; only logs.
         */
        fun toggleNotificationListenerService(context: Context) {
            // Lives in the companion object, so callers need no instance of the service.
            Log.d(TAG, "Notification Listener feature is temporarily disabled.")
        }
    }
}
