/*
 * Tracks the device's last known location and, once it moves more than 10 m, posts the
 * coordinates, a locality and a place name to the server through ApiService.
 * startLocationSubscription keeps one Timer in the companion object, shared by every instance,
 * which ticks each minute. A tick checks that location services are on and permission is held,
 * then calls requestLocation, which also honours a stored preference. After one successful
 * hand-off (sentToServer) the minute task stops, and a one-shot task an hour later resets the flag
 * and restarts the subscription. Locality and place each reverse-geocode on their own with
 * Geocoder, through a callback on Android 13+ or a worker thread below it.
 */
package app.managers

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.obvelix.presence.models.Locality
import com.obvelix.presence.models.SetLocalityRequest
import com.obvelix.presence.models.SetLocationRequest
import com.obvelix.presence.models.SetPlaceRequest
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w9.ApiClient
import w9.ApiService

/**
 * The userId passed in here is only logged. The posts use the id returned by
 * FirebaseManager.fetchUserId.
 */
class LocationTracker(
    private val context: Context,
    private val userId: String,
    private val displayName: String
) {
    private val locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val apiService = ApiClient.retrofit.create(ApiService::class.java)

    private val permissionChecker = LocationPermissionChecker(context)

    /**
     * The baseline for the 10 m check. It is updated only when a fix passes the checks, whether or
     * not the posts later succeed.
     */
    private var lastLocation: Location? = null

    /**
     * Set once fetchUserId gives a non-null id and the three requests are enqueued, whatever their
     * responses. The minute timer task reads it.
     */
    private var sentToServer = false

    /**
     * When the preference is off, no location is read at all.
     */
    fun requestLocation() {
        if (!isLocationShowing()) {
            return
        }

        // Asks for the cached last fix, which may be null when there is none.
        locationClient.lastLocation.addOnCompleteListener(::onLocationTaskComplete)
    }

    private fun onLocationTaskComplete(task: Task<Location>) {
        if (task.isSuccessful) {
            val location = task.result
            // A zero coordinate counts as no fix; for example, (0.0, 12.5) is dropped.
            if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
                Log.d("LocationManager", "Current location is null.")
                return
            }

            if (!isSignificantChange(location)) {
                Log.d("LocationManager", "Location change is not significant.")
                return
            }

            // Stored before the user id is fetched. If that id is null, the same spot is not sent
            // again until the device moves another 10 m.
            lastLocation = location
            Log.d(
                "LocationManager",
                "User ID: $userId, Display Name: $displayName, Location: ${location.latitude}, ${location.longitude}"
            )
            // This lambda's userId shadows the constructor parameter.
            FirebaseManager.fetchUserId { userId ->
                if (userId != null) {
                    postLocation(userId, location.latitude, location.longitude)
                    // Locality and place each run their own geocoding of the same coordinates.
                    postLocality(userId, location.latitude, location.longitude)
                    postPlace(userId, location.latitude, location.longitude)
                    sentToServer = true
                }
            }
        } else {
            // Handle failure
            val exception = task.exception
            if (exception != null) {
                Log.e("LocationManager", "Exception in getting location", exception)
            } else {
                Log.e(
                    "LocationManager",
                    "Failed to get location: task unsuccessful without exception"
                )
            }
        }
    }

    private fun isSignificantChange(location: Location): Boolean {
        // distanceTo returns metres. A move of 8 m returns false and 15 m returns true, and the
        // first fix always passes.
        return lastLocation == null || location.distanceTo(lastLocation!!) > 10
    }

    private fun postLocation(userId: String, latitude: Double, longitude: Double) {
        val request = SetLocationRequest(
            user_name = displayName,
            user_image_url = null,
            my_magic_words = null,
            longitude = longitude,
            latitude = latitude,
        )
        // Responses and failures are only logged; nothing is retried.
        apiService.setLocation(
            request,
            userId,
            displayName
        ).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.i(
                    "LocationManager",
                    if (response.isSuccessful) {
                        "Location update successful"
                    } else {
                        "Server response with error"
                    }
                )
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.i("LocationManager", "Location update failure")
            }
        })
    }

    private fun postPlace(userId: String, latitude: Double, longitude: Double) {
        geocodeLocation(latitude, longitude) { address ->
            if (address != null) {
                val placeName = getPlaceName(address)
                // An empty name from getPlaceName means no request is sent.
                if (placeName.isNotEmpty()) {
                    val request = SetPlaceRequest(
                        place = placeName
                    )
                    apiService.setPlace(request, userId, displayName)
                        .enqueue(object : Callback<Void> {
                            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                Log.i(
                                    "LocationManager",
                                    if (response.isSuccessful) {
                                        "Place update successful"
                                    } else {
                                        "Server response with error"
                                    }
                                )
                            }

                            override fun onFailure(call: Call<Void>, t: Throwable) {
                                Log.i("LocationManager", "Place update failure")
                            }
                        })
                }
            }
        }
    }

    private fun postLocality(userId: String, latitude: Double, longitude: Double) {
        geocodeLocation(latitude, longitude) { address ->
            if (address != null) {
                val locality = address.toLocality()
                // All three fields are required; an address without a city sends nothing.
                if (locality.iso != null && locality.city != null && locality.country != null) {
                    val request = with(locality) {
                        SetLocalityRequest(
                            city = city,
                            country = country,
                            iso = iso,
                            for_notification = null,
                        )
                    }
                    apiService.setLocality(
                        request,
                        userId,
                        displayName
                    ).enqueue(object : Callback<Void> {
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            Log.i(
                                "LocationManager",
                                if (response.isSuccessful) {
                                    "Locality update successful"
                                } else {
                                    "Server response with error"
                                }
                            )
                        }

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            Log.i("LocationManager", "Locality update failure")
                        }
                    })
                }
            }
        }
    }

    private fun Address.toLocality(): Locality {
        // Arguments are passed by position: country code, locality, country name.
        return Locality(countryCode, locality, countryName)
    }

    // Picks the most specific non-empty name: street, then neighbourhood, then city
    private fun getPlaceName(address: Address): String {
        // For example, a null thoroughfare with a sub-locality present returns the sub-locality.
        // When all three are empty, the empty string makes postPlace skip the request.
        val thoroughfare = address.thoroughfare
        if (!thoroughfare.isNullOrEmpty()) {
            return thoroughfare
        }
        val subLocality = address.subLocality
        if (!subLocality.isNullOrEmpty()) {
            return subLocality
        }
        val locality = address.locality
        if (!locality.isNullOrEmpty()) {
            return locality
        }
        return ""
    }

    // Uses the listener API on Android 13+ and, below it, the blocking lookup on its own thread
    fun Geocoder.reverseGeocode(latitude: Double, longitude: Double, address: (Address?) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks for at most one result and hands the first one, or null, to the callback.
            getFromLocation(latitude, longitude, 1) { address(it.firstOrNull()) }
            return
        }
        thread {
            try {
                // The blocking lookup can throw; any exception reports null. The callback then
                // runs on this worker thread.
                val fromLocation = getFromLocation(latitude, longitude, 1)
                address(fromLocation?.firstOrNull())
            } catch (e: Exception) {
                address(null)
            }
        }
    }

    fun geocodeLocation(latitude: Double, longitude: Double, callback: (Address?) -> Unit) {
        try {
            // The English locale means the city, country and place names are posted in English.
            val geocoder = Geocoder(context, Locale.ENGLISH)
            geocoder.reverseGeocode(latitude, longitude, callback)
        } catch (e: IOException) {
            Log.e("LocationManager", "Geocoding error: ${e.localizedMessage}")
            callback(null)
        }
    }

    private fun isLocationServiceEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Returns early when a timer already exists. Because locationTimer is static, there is one
     * subscription across all instances.
     */
    fun startLocationSubscription() {
        Log.i("LocationManager", "startLocationSubscription")
        if (locationTimer != null) {
            return
        }

        val timer = Timer()
        locationTimer = timer
        // Runs at once, then every 60,000 ms.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // After a send, this minute task cancels itself and schedules a one-shot task on
                // the same Timer after 3,600,000 ms (one hour).
                if (sentToServer) {
                    cancel()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            sentToServer = false
                            // Release the finished timer so the subscription can start again
                            timer.cancel()
                            locationTimer = null
                            startLocationSubscription()
                        }
                    }, 1000 * 60 * 60)
                    return
                }
                Log.i(
                    "LocationManager",
                    "location timer run ${permissionChecker.hasLocationPermissions()} ${isLocationServiceEnabled()}"
                )

                // With services off or no permission the tick is skipped, and the next minute
                // tries again.
                if (!isLocationServiceEnabled() || !permissionChecker.hasLocationPermissions()) {
                    return
                }
                requestLocation()

            }
        }, 0, 1000 * 60)
    }

    /**
     * The one-hour restart task is on the same Timer, so cancelling here drops it too.
     */
    fun stopLocationSubscription() {
        locationTimer?.cancel()
        locationTimer = null

        Log.i("LocationManager", "Location subscription disposed")
    }

    fun isLocationShowing(): Boolean {
        val sharedPreferences =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The value defaults to true when the key has never been written.
        val showLocation = sharedPreferences.getBoolean("flutter.ff_locationIsShowing", true)

        return showLocation
    }

    companion object {
        // Declare a static property to hold the timer instance
        private var locationTimer: Timer? = null
    }
}
