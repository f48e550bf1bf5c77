/*
 * Stand-in for Google Play services' activity recognition (com.google.android.gms.location.
 * ActivityRecognition.getClient), a device service that Robolectric lacks. The shadow hands out a
 * client that keeps each transition request's PendingIntent and completes its task; a run delivers
 * transitions as Play services does, by sending those PendingIntents an ActivityTransitionResult
 * (deliverTransitions). Registered in src/test/resources/robolectric.properties.
 * Only the members the app calls work; the others throw UnsupportedOperationException.
 */
package com.welberen.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.SleepSegmentRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(ActivityRecognition::class)
class ShadowActivityRecognition {
    companion object {
        /** The PendingIntents that asked for transitions, with their requests. */
        val transitionRequests = LinkedHashMap<PendingIntent, ActivityTransitionRequest>()

        /**
         * Ignores the context and returns one shared client, so requests made from every context
         * land in the same map.
         */
        @JvmStatic
        @Implementation
        fun getClient(context: Context): ActivityRecognitionClient = TransitionClient

        /** Sends each registered PendingIntent the result of [events], the extra that ActivityTransitionResult reads. */
        fun deliverTransitions(context: Context, vararg events: ActivityTransitionEvent) {
            val fillIn = Intent()
            SafeParcelableSerializer.serializeToIntentExtra(
                ActivityTransitionResult(events.toList()), fillIn,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
            )
            // Every registered PendingIntent receives every event, whatever transitions its
            // request listed. Play services delivers only the transitions a request asked for.
            transitionRequests.keys.toList().forEach { it.send(context, 0, fillIn) }
        }

        @JvmStatic
        @Resetter
        fun reset() = transitionRequests.clear()
    }
}

object TransitionClient : ActivityRecognitionClient {
    /**
     * The request is stored and the task succeeds at once, without any Play services call.
     */
    override fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, intent: PendingIntent): Task<Void> {
        ShadowActivityRecognition.transitionRequests[intent] = request
        return Tasks.forResult(null)
    }

    override fun removeActivityTransitionUpdates(intent: PendingIntent): Task<Void> {
        ShadowActivityRecognition.transitionRequests.remove(intent)
        return Tasks.forResult(null)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = unsupported()
    override fun requestActivityUpdates(intervalMillis: Long, intent: PendingIntent): Task<Void> = unsupported()
    override fun removeActivityUpdates(intent: PendingIntent): Task<Void> = unsupported()
    override fun requestSleepSegmentUpdates(intent: PendingIntent, request: SleepSegmentRequest): Task<Void> = unsupported()
    override fun removeSleepSegmentUpdates(intent: PendingIntent): Task<Void> = unsupported()
}
