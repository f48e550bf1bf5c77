/*
 * Turns activity-recognition transition broadcasts into starts and stops of the mileage tracker
 * service. onReceive first checks two persisted flags read through ServiceStateUtil: on-duty
 * status, then the auto-motion preference. Only when both are set does it read the transition
 * events. The companion functions read and write that same auto-motion preference, so changing it
 * through them takes effect on the next broadcast.
 */
package com.welberen.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.welberen.service.MileageTrackerService
import com.welberen.util.ServiceStateUtil

class ActivityTransitionReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Action string for this receiver's transition broadcasts; it has to match the action used
         * when the updates are registered, or events will not be routed here.
         */
        const val ACTION_PROCESS_ACTIVITY_TRANSITIONS = "com.apptuktuk.action.PROCESS_ACTIVITY_TRANSITIONS"
        private const val TAG = "ActivityTransitionRx"

        /**
         * Checks if the auto motion detection / activity recognition is enabled by the user in app settings.
         */
        fun isAutoMotionDetectionEnabled(context: Context): Boolean {
            return ServiceStateUtil.isAutoMotionEnabled(context)
        }

        /**
         * Helper to update auto motion detection user preference.
         */
        fun setAutoMotionDetectionEnabled(context: Context, enabled: Boolean) {
            ServiceStateUtil.setAutoMotionEnabled(context, enabled)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent carries no events, so there is nothing to act on.
        if (intent == null) return

        // Check global On/Off Duty status
        if (!ServiceStateUtil.isOnDuty(context)) {
            Log.d(TAG, "ActivityRecognition: Driver is OFF DUTY. Ignoring vehicle motion.")
            return
        }

        // Check local auto-detect setting
        if (!isAutoMotionDetectionEnabled(context)) {
            Log.d(TAG, "ActivityRecognition: Auto motion sensing disabled by user preference.")
            return
        }

        // Broadcasts without transition data fall through and do nothing.
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent) ?: return
            // Events are handled in delivery order, so in a batch with vehicle ENTER followed by
            // STILL ENTER, the stop call is made after the start call.
            for (event in result.transitionEvents) {
                when (event.activityType) {
                    DetectedActivity.IN_VEHICLE -> {
                        // Only vehicle ENTER starts the tracker; every other branch can only stop
                        // it.
                        if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                            Log.d(TAG, "ActivityRecognition: Vehicle Motion ENTER detected. Auto-starting Mileage Tracker.")
                            Toast.makeText(context, "🚗 Vehicle Motion Detected: Auto-starting Mileage Tracker", Toast.LENGTH_SHORT).show()
                            MileageTrackerService.startService(context)
                        } else if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                            Log.d(TAG, "ActivityRecognition: Vehicle Motion EXIT detected. Pausing Mileage Tracker.")
                            Toast.makeText(context, "🅿️ Vehicle Stopped: Auto-pausing Mileage Tracker", Toast.LENGTH_SHORT).show()
                            MileageTrackerService.stopService(context)
                        }
                    }
                    // STILL ENTER stops the tracker with no toast, unlike vehicle EXIT; STILL EXIT
                    // is ignored.
                    DetectedActivity.STILL -> {
                        if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                            Log.d(TAG, "ActivityRecognition: STILL state detected. Auto-pausing Mileage Tracker.")
                            MileageTrackerService.stopService(context)
                        }
                    }
                }
            }
        }
    }
}
