/*
 * Runs as a foreground location service that filters fused-location fixes, sums accepted movement
 * while the driver is on duty, and adds that distance to the active vehicle's odometer. Fixes
 * arrive on the main looper through the callback and go through processLocationUpdate, which
 * applies accuracy, speed, duty, displacement and speed-range filters. Accepted distance builds up
 * in pendingDistanceMeters and totalSessionKm. At each 50 m buffered, and again on stop and
 * destroy, persistMileageToDatabase hands the buffer to an IO coroutine that updates odometer and
 * fuel. The client, callback and DAO are lateinit and are set in onCreate, which Android runs
 * before onStartCommand.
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
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.welberen.data.local.AppDatabase
import com.welberen.data.local.dao.VehicleDao
import com.welberen.util.ServiceStateUtil
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Foreground location mileage tracker service.
 * It streams location updates, accumulates displacement distance while on duty,
 * and adds it to the active vehicle's lifetime odometer in the database.
 */
class MileageTrackerService : Service() {

    companion object {
        private const val TAG = "MileageTrackerService"
        const val CHANNEL_ID = "mileage_tracker_channel"
        const val NOTIFICATION_ID = 3001
        const val ACTION_START_MILEAGE_TRACKING = "com.apptuktuk.action.START_MILEAGE_TRACKING"
        const val ACTION_STOP_MILEAGE_TRACKING = "com.apptuktuk.action.STOP_MILEAGE_TRACKING"

        /**
         * On Android 8.0 and later a start through startForegroundService obliges the service to
         * call startForeground soon after, which the START branch of onStartCommand does.
         */
        fun startService(context: Context) {
            val intent = Intent(context, MileageTrackerService::class.java).apply {
                action = ACTION_START_MILEAGE_TRACKING
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Delivers the stop action as an ordinary start command, so onStartCommand can flush the
         * buffer before the service stops itself.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, MileageTrackerService::class.java).apply {
                action = ACTION_STOP_MILEAGE_TRACKING
            }
            context.startService(intent)
        }
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    // Completed, not cancelled, in onDestroy, so the last buffered distance written there is kept.
    private val serviceJob = SupervisorJob()
    /**
     * The IO dispatcher carries the Room queries in persistMileageToDatabase, and the
     * SupervisorJob keeps one failing write from cancelling later ones.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private lateinit var vehicleDao: VehicleDao

    /**
     * Anchor for distance measurement: it only moves on accepted fixes, so rejected jitter keeps
     * measuring against the same point until the total reaches 3 m. Off duty it is cleared.
     */
    private var lastValidLocation: Location? = null
    
    // Tracks accumulated uncommitted meters to batch SQLite updates
    private var pendingDistanceMeters: Double = 0.0
    
    // Active session distance shown in the notification
    private var totalSessionKm: Double = 0.0

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        val database = AppDatabase.getDatabase(applicationContext)
        vehicleDao = database.vehicleDao()

        setupLocationCallback()
    }

    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                for (location in locationResult.locations) {
                    processLocationUpdate(location)
                }
            }
        }
    }

    private fun processLocationUpdate(location: Location) {
        // 1. Precision / Accuracy Verification (Reject noisy coordinates > 35 meters accuracy)
        if (location.accuracy > 35f) {
            Log.d(TAG, "Rejected location update: Poor accuracy (${location.accuracy}m > 35m)")
            return
        }

        // 2. Velocity Sanity Check (Reject if stationary < 0.3 m/s)
        if (location.hasSpeed() && location.speed < 0.3f) {
            Log.d(TAG, "Rejected location update: Stationary speed (${location.speed} m/s < 0.3 m/s)")
            return
        }

        // Only count mileage while the driver is on duty
        if (!ServiceStateUtil.isOnDuty(this)) {
            Log.d(TAG, "Driver is OFF DUTY. Ignoring location update for mileage tracking.")
            // Back on duty, distance is measured from a new first fix, not across the off-duty drive.
            lastValidLocation = null
            return
        }

        // The first on-duty fix only sets the anchor, so no distance is counted from it.
        if (lastValidLocation == null) {
            lastValidLocation = location
            return
        }

        val prev = lastValidLocation!!
        val distanceMeters = prev.distanceTo(location)
        // Fix timestamps are in milliseconds; when the delta is zero or negative, the speed-range
        // check below is skipped and the distance is accepted.
        val timeDeltaSeconds = (location.time - prev.time) / 1000.0

        // Displacement check to filter out minor position jitter (under 3 meters)
        if (distanceMeters < 3.0f) {
            Log.d(TAG, "Rejected location update: Displacement too small (${distanceMeters}m < 3m)")
            return
        }

        // Speed check for realistic speeds (between 1 km/h and 160 km/h)
        if (timeDeltaSeconds > 0) {
            val speedKmh = (distanceMeters / timeDeltaSeconds) * 3.6
            if (speedKmh < 1.0) {
                Log.d(TAG, "Rejected location update: Slow displacement speed ($speedKmh km/h < 1.0 km/h)")
                return
            }
            if (speedKmh > 160.0) {
                Log.d(TAG, "Rejected location update: Unrealistic speed spike ($speedKmh km/h)")
                return
            }
        }

        // Valid movement detected! Accumulate.
        lastValidLocation = location
        // The pending buffer holds meters not yet written and is zeroed on each persist, while the
        // session total keeps growing for the notification.
        pendingDistanceMeters += distanceMeters.toDouble()
        
        // Update tracking in memory and notification
        totalSessionKm += (distanceMeters.toDouble() / 1000.0)

        // Batch SQLite updates: commit to DB every 50 meters accumulated
        if (pendingDistanceMeters >= 50.0) {
            persistMileageToDatabase()
        }

        updateNotification()
    }

    /**
     * Takes the buffer as kilometres and zeroes it before launching, so fixes arriving during the
     * write go into a fresh buffer and are not counted twice. An empty buffer returns early, so a
     * stop or destroy with nothing pending launches no coroutine.
     */
    private fun persistMileageToDatabase() {
        val distanceKmToSave = pendingDistanceMeters / 1000.0
        if (distanceKmToSave <= 0.0) return
        
        // Reset buffer
        pendingDistanceMeters = 0.0

        serviceScope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            // Query currently active vehicle directly from DB
            val activeVehicle = db.vehicleDao().getActiveVehicle().firstOrNull() ?: return@launch
            
            // 1. Update lifetime odometer
            db.vehicleDao().incrementVehicleMileage(activeVehicle.id, distanceKmToSave)
            
            // 2. Estimate fuel drain (mileage-based fuel depletion)
            if (activeVehicle.efficiency > 0) {
                val litersDrained = distanceKmToSave / activeVehicle.efficiency
                val newFuel = (activeVehicle.currentFuelLiters - litersDrained).coerceAtLeast(0.0)
                db.vehicleDao().updateVehicleFuelLevel(activeVehicle.id, newFuel)
            }
            
            Log.d(TAG, "Persisted $distanceKmToSave km to active vehicle '${activeVehicle.nickname}'")
        }
    }

    private fun startLocationUpdates() {
        // Asks for high-accuracy fixes about every 3 s, never faster than 2 s, and only after 5 m
        // of movement. Delivery on the main looper keeps processLocationUpdate's fields on one
        // thread.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L)
            .setMinUpdateIntervalMillis(2000L)
            .setMinUpdateDistanceMeters(5f)
            .build()

        // A failure here, such as a SecurityException when location permission is not granted, is
        // only logged. The service keeps its notification but receives no fixes.
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            Log.d(TAG, "MileageTrackerService location updates started.")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
        }
    }

    private fun stopLocationUpdates() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            Log.d(TAG, "MileageTrackerService location updates stopped.")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location updates", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system restarts a START_STICKY service, is treated as a
        // start, which re-posts the notification and re-requests updates.
        val action = intent?.action ?: ACTION_START_MILEAGE_TRACKING

        when (action) {
            ACTION_START_MILEAGE_TRACKING -> {
                createNotificationChannel()
                startForegroundNotification()
                startLocationUpdates()
            }
            ACTION_STOP_MILEAGE_TRACKING -> {
                // Commit any final buffered distance!
                persistMileageToDatabase()
                stopLocationUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startForegroundNotification() {
        val notification = buildNotification()
        // Android 14 and later require the location service type to be passed when entering the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification() {
        // Posting again under the same ID replaces the notification, and setOnlyAlertOnce keeps
        // these updates silent.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // Locale.US keeps a dot decimal separator, so 1.2345 is shown as "1.23 km".
        val kmText = String.format(Locale.US, "%.2f km", totalSessionKm)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🚕 Tracking Daily Vehicle Mileage")
            .setContentText("Session Distance: $kmText | Auto-saving to Odometer")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only on Android 8.0 and later. Creating an existing channel again is
        // harmless, so every START can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background Mileage Tracker",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background odometer tracking for vehicle maintenance alerts."
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Persist pending mileage before service ends
        persistMileageToDatabase()
        // Removing updates here stops further callbacks from changing the buffer after the final
        // persist above.
        stopLocationUpdates()
        serviceJob.complete()
    }

    /**
     * The service is used only as a started service, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
