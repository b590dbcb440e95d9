/*
 * Only the listener form of getFromLocation is replaced. It calls onGeocode before returning, with
 * at most maxResults of the shared answer, so a maxResults of 0 gives an empty list.
 */
package testing

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's geocoder for the tests and the example: every Geocoder answers with [answer].
 * Robolectric's own shadow answers only for the one instance it is given, and the app makes a new
 * Geocoder for each lookup.
 */
@Implements(Geocoder::class)
class DeviceGeocoder {
    @Implementation
    fun getFromLocation(
        latitude: Double,
        longitude: Double,
        maxResults: Int,
        listener: Geocoder.GeocodeListener
    ) = listener.onGeocode(answer.take(maxResults))

    companion object {
        // @Volatile makes a newly set answer visible to geocoding on any thread.
        @Volatile
        var answer: List<Address> = emptyList()
    }
}
