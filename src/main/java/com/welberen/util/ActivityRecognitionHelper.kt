/*
 * Registers and removes Play Services activity transition updates, which are delivered as
 * broadcasts to ActivityTransitionReceiver. Both public calls build the same PendingIntent, so the
 * intent passed to removal matches the registered one and cancels it. Registration pairs that
 * intent with a fixed request for three transitions. Each outcome is logged and shown as a short
 * toast, except a failed removal, which is only logged.
 */
package com.welberen.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.welberen.receiver.ActivityTransitionReceiver

object ActivityRecognitionHelper {
    private const val TAG = "ActivityRecognHelper"

    /**
     * Gets a PendingIntent pointing to ActivityTransitionReceiver.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ActivityTransitionReceiver::class.java).apply {
            action = ActivityTransitionReceiver.ACTION_PROCESS_ACTIVITY_TRANSITIONS
        }

        // From Android 12 (S), a PendingIntent must declare whether it is mutable. Mutable lets
        // Play Services add the transition result to the intent's extras.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Request code 0, the same component and the same action make every call return an equal
        // broadcast PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one and replaces its
        // extras.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * Build the transition request listening for ENTER/EXIT on IN_VEHICLE,
     * and ENTER on STILL.
     */
    private fun buildTransitionRequest(): ActivityTransitionRequest {
        val transitions = listOf(
            // Entering IN_VEHICLE
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            
            // Exiting IN_VEHICLE
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),

            // Entering STILL
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )
        // Only these three transitions are reported. For example, leaving STILL produces no
        // broadcast.
        return ActivityTransitionRequest(transitions)
    }

    /**
     * Register transitions with Google Play Services Activity Recognition Client.
     */
    fun registerActivityTransitions(context: Context) {
        val request = buildTransitionRequest()
        val pendingIntent = getPendingIntent(context)

        // The call is asynchronous, so this method returns before either listener runs. The
        // listeners run on the main thread, where the toasts can be shown.
        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(request, pendingIntent)
            .addOnSuccessListener {
                Log.d(TAG, "Activity Recognition transitions registered successfully.")
                Toast.makeText(context, "🤖 Auto Vehicle Motion Detection Enabled", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to register Activity Recognition transitions", e)
                Toast.makeText(context, "Failed to enable Auto Motion Detection: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Unregister transitions.
     */
    fun unregisterActivityTransitions(context: Context) {
        val pendingIntent = getPendingIntent(context)

        // Removal is matched by PendingIntent, so it cancels the registration only while
        // getPendingIntent keeps returning an equal intent.
        ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent)
            .addOnSuccessListener {
                Log.d(TAG, "Activity Recognition transitions unregistered successfully.")
                Toast.makeText(context, "Auto Motion Detection Disabled", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to unregister Activity Recognition transitions", e)
            }
    }
}
