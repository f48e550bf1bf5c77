/*
 * Runs the ride meter as a foreground service and writes everything it measures into
 * RideTrackingRepository. The companion's start, pause and reset calls drive it, and
 * onStartCommand starts location updates and a one-second ticker, both on the main looper.
 * processLocationUpdate passes each fix through accuracy, standstill, jitter and speed filters
 * before it adds distance and publishes a speed. onTick turns elapsed real time into ride
 * duration, zeroes a speed gone stale and counts waiting seconds. The repository's
 * isTrackingActive flag gates everything: onStartCommand sets up only while it is false, and the
 * ticker and fix handler do nothing once it is false again.
 */
package com.welberen.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.welberen.data.repository.RideTrackingRepository

/**
 * Foreground virtual meter service, the writer of RideTrackingRepository.
 * It streams location updates while a ride is tracked and feeds the repository the ride distance,
 * the current speed, the ride duration, the waiting time while stopped and the start timestamp.
 */
class RideTrackingService : Service() {

    /**
     * Pause and reset write the repository at once, so the screens see the change without waiting
     * for the service, and then stop the service; its ticks and fixes stop counting as soon as
     * isTrackingActive is false.
     */
    companion object {
        private const val TAG = "RideTrackingService"
        const val CHANNEL_ID = "ride_tracking_channel"
        /**
         * The same ID goes to startForeground and to notify, so each distance update replaces the
         * ongoing notification instead of adding another.
         */
        const val NOTIFICATION_ID = 3002
        const val ACTION_START_RIDE_TRACKING = "com.apptuktuk.action.START_RIDE_TRACKING"

        // Below this speed the vehicle counts as stopped and the meter adds waiting time.
        const val WAITING_SPEED_KMH = 1.0

        // Without a moving fix for this long the vehicle counts as stopped (fixes only come after
        // 5 m of movement).
        const val STALE_FIX_MILLIS = 10_000L

        /**
         * Every call reaches onStartCommand, but while tracking is already active a repeated start
         * only re-posts the notification and leaves the ride's base duration and anchor untouched.
         */
        fun startService(context: Context) {
            val intent = Intent(context, RideTrackingService::class.java).apply {
                action = ACTION_START_RIDE_TRACKING
            }
            // From API 26 a background caller must use startForegroundService, and the service
            // then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        // The ride's distance, time and charges stay; a later start resumes the same ride.
        fun pauseService(context: Context) {
            RideTrackingRepository.setTrackingActive(false)
            context.stopService(Intent(context, RideTrackingService::class.java))
        }

        fun resetRide(context: Context) {
            // Whatever the repository's rideDurationSeconds holds after this becomes the base
            // duration of the next start.
            RideTrackingRepository.resetRide()
            context.stopService(Intent(context, RideTrackingService::class.java))
        }
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * The ticker reposts itself on this handler, and onDestroy removes it from the same handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Distance is measured from the last accepted fix; a new service instance starts a new anchor,
    // so the way travelled while paused is not counted.
    private var lastValidLocation: Location? = null
    /**
     * Elapsed-realtime time of the last fix that added distance, which onTick checks against
     * STALE_FIX_MILLIS. Starting a stretch sets it to that stretch's start, so with no moving fix
     * the speed is zeroed from the tick 10 s in.
     */
    private var lastMovingFixElapsed = 0L

    // Duration carried over from before a pause, and when this tracking stretch began.
    private var baseDurationSeconds = 0L
    private var trackingStartedElapsed = 0L

    /**
     * While tracking is active the ticker reposts every 1000 ms; once the flag is false it returns
     * without reposting, so the loop ends by itself. Duration comes from the clock and not from a
     * tick count, so a late tick does not shorten it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!RideTrackingRepository.isTrackingActive.value) return
            onTick()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate runs once per instance, before the first onStartCommand, so the client and
        // callback exist when startLocationUpdates uses them.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // One result can batch several fixes, and they are handled in order, so each is
                // measured against the anchor the one before it left.
                for (location in locationResult.locations) {
                    processLocationUpdate(location)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any start, including a START_STICKY restart with a null intent, (re)starts tracking.
        createNotificationChannel()
        startForegroundNotification()
        if (!RideTrackingRepository.isTrackingActive.value) {
            RideTrackingRepository.setRideStartTimestamp(System.currentTimeMillis())
            // Example: a ride paused at 600 s resumes with a base of 600, and a tick 5 s after the
            // resume writes 605.
            baseDurationSeconds = RideTrackingRepository.rideDurationSeconds.value
            // elapsedRealtime is used because it does not jump when the wall clock is changed.
            trackingStartedElapsed = SystemClock.elapsedRealtime()
            lastMovingFixElapsed = trackingStartedElapsed
            // Until a moving fix arrives the vehicle counts as standing.
            RideTrackingRepository.updateCurrentSpeedKmH(0.0)
            RideTrackingRepository.setTrackingActive(true)
            startLocationUpdates()
            // Removing any pending ticker before posting keeps a single ticker chain running.
            handler.removeCallbacks(ticker)
            handler.postDelayed(ticker, 1000L)
        }
        // START_STICKY lets the system recreate the service after killing it. The restart calls
        // onStartCommand, which resumes tracking from the repository's stored duration.
        return START_STICKY
    }

    /**
     * Once a second: the duration of this stretch is added to what earlier stretches left, and a
     * second stopped is a second of waiting.
     */
    private fun onTick() {
        val now = SystemClock.elapsedRealtime()
        // Integer division truncates. Example: base 600, stretch started at 50 000 ms, now 53 700
        // ms gives 600 + 3700 / 1000 = 603.
        RideTrackingRepository.updateDurationSeconds(baseDurationSeconds + (now - trackingStartedElapsed) / 1000L)
        if (now - lastMovingFixElapsed >= STALE_FIX_MILLIS) {
            RideTrackingRepository.updateCurrentSpeedKmH(0.0)
        }
        // This reads the speed after the stale check may have zeroed it, so the same tick already
        // counts as waiting.
        if (RideTrackingRepository.currentSpeedKmH.value < WAITING_SPEED_KMH) {
            RideTrackingRepository.addWaitingSeconds()
        }
    }

    /**
     * Runs on the main looper passed to requestLocationUpdates, like the ticker, so these fields
     * are only touched from that thread. The filters follow MileageTrackerService's.
     */
    private fun processLocationUpdate(location: Location) {
        // Drops fixes that arrive after a pause but before onDestroy removes the location updates.
        if (!RideTrackingRepository.isTrackingActive.value) return

        // Reject noisy coordinates (> 35 meters accuracy)
        if (location.accuracy > 35f) {
            Log.d(TAG, "Rejected location update: Poor accuracy (${location.accuracy}m > 35m)")
            return
        }

        // A fix that reports standing still stops the meter's speed; it moves nothing.
        if (location.hasSpeed() && location.speed < 0.3f) {
            RideTrackingRepository.updateCurrentSpeedKmH(0.0)
            return
        }

        // The first fix only sets the anchor; no distance is counted from it.
        val prev = lastValidLocation
        if (prev == null) {
            lastValidLocation = location
            return
        }

        // distanceTo gives metres; location.time is the fix time in milliseconds, so the delta is
        // divided into seconds.
        val distanceMeters = prev.distanceTo(location)
        val timeDeltaSeconds = (location.time - prev.time) / 1000.0

        // Displacement check to filter out minor position jitter (under 3 meters)
        if (distanceMeters < 3.0f) return

        // Example: 50 m over 3 s is 16.67 m/s × 3.6 = 60 km/h. With a zero or negative time delta
        // the speed is 0, which passes the spike check.
        val speedKmh = if (timeDeltaSeconds > 0) (distanceMeters / timeDeltaSeconds) * 3.6 else 0.0
        // Example: 150 m in 3 s is 180 km/h and is rejected. The anchor stays put, so the next fix
        // is measured from the older point.
        if (speedKmh > 160.0) {
            Log.d(TAG, "Rejected location update: Unrealistic speed spike ($speedKmh km/h)")
            return
        }

        // The anchor and the moving-fix time advance only for accepted fixes.
        lastValidLocation = location
        lastMovingFixElapsed = SystemClock.elapsedRealtime()
        RideTrackingRepository.addDistanceMeters(distanceMeters.toDouble())
        // The fix's own speed in m/s, times 3.6, is preferred over the speed derived from the two
        // positions.
        RideTrackingRepository.updateCurrentSpeedKmH(
            if (location.hasSpeed()) location.speed * 3.6 else speedKmh
        )
        // The notification's distance is refreshed only here, so it changes only on moving fixes.
        updateNotification()
    }

    private fun startLocationUpdates() {
        // Fixes arrive every 3 s normally, 2 s at the fastest, and only after 5 m of movement.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L)
            .setMinUpdateIntervalMillis(2000L)
            .setMinUpdateDistanceMeters(5f)
            .build()

        try {
            // Without location permission this can throw SecurityException, which is logged rather
            // than crashing the service; the meter then counts time only.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
        }
    }

    private fun stopLocationUpdates() {
        try {
            // If the request never started, a failure here is caught and logged the same way.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location updates", e)
        }
    }

    /**
     * onStartCommand calls this on every start, meeting the prompt startForeground call that
     * startForegroundService requires.
     */
    private fun startForegroundNotification() {
        val notification = buildNotification()
        // From API 34 a location foreground service must declare its type in startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The distance is read while the notification is built, so the notification shows the value as
     * of the last rebuild.
     */
    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🚕 Virtual Meter Running")
            .setContentText("Distance: ${RideTrackingRepository.getFormattedDistanceKm()}")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Registering the same channel ID again on each start
        // does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Virtual Meter",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Live distance and fare meter during a ride."
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ticker and location updates stop before the flag is cleared, so no further tick or
        // fix runs against this instance.
        handler.removeCallbacks(ticker)
        stopLocationUpdates()
        // A service stopped by the system ends tracking too; pause and reset have set this already.
        RideTrackingRepository.setTrackingActive(false)
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
