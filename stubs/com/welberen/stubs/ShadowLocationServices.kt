/*
 * Stand-in for Google Play services' fused location provider
 * (com.google.android.gms.location.LocationServices.getFusedLocationProviderClient), a device
 * service that Robolectric lacks. The shadow hands out a FusedLocationProviderClient that hands on
 * to android.location.LocationManager's GPS provider, whose fixes Robolectric's
 * ShadowLocationManager.simulateLocation delivers. Registered in src/test/resources/robolectric.properties.
 * Only the members the app calls work; the others throw UnsupportedOperationException.
 */
package com.welberen.stubs

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            LocationManagerFusedClient(context)
    }
}

/** Each LocationCallback is registered as one GPS LocationListener with the request's interval and distance. */
class LocationManagerFusedClient(context: Context) : FusedLocationProviderClient {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = listeners.getOrPut(callback) {
            // Each fix arrives as a one-location LocationResult, and onLocationAvailability is
            // never called. The fused provider, by contrast, can batch several locations and
            // report changes in availability.
            LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
        }
        // Only the minimum interval and distance reach the GPS provider. Priority, duration and
        // maxUpdates are ignored, though the fused provider uses priority to choose sources and
        // stops after maxUpdates fixes.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper ?: Looper.myLooper()
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /**
     * The remaining members throw here, whereas the fused client returns a Task from each. So a
     * call such as getLastLocation fails the test instead of giving a location or null.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = unsupported()
    override fun getLastLocation(): Task<Location> = unsupported()
    override fun getLastLocation(request: LastLocationRequest): Task<Location> = unsupported()
    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> = unsupported()
    override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> = unsupported()
    override fun getLocationAvailability(): Task<LocationAvailability> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, listener: com.google.android.gms.location.LocationListener): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, listener: com.google.android.gms.location.LocationListener, looper: Looper?): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, callback: LocationCallback): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void> = unsupported()
    override fun removeLocationUpdates(listener: com.google.android.gms.location.LocationListener): Task<Void> = unsupported()
    override fun removeLocationUpdates(intent: PendingIntent): Task<Void> = unsupported()
    override fun flushLocations(): Task<Void> = unsupported()
    override fun setMockMode(mockMode: Boolean): Task<Void> = unsupported()
    override fun setMockLocation(location: Location): Task<Void> = unsupported()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, executor: Executor, listener: DeviceOrientationListener): Task<Void> = unsupported()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, listener: DeviceOrientationListener, looper: Looper?): Task<Void> = unsupported()
    override fun removeDeviceOrientationUpdates(listener: DeviceOrientationListener): Task<Void> = unsupported()
}
