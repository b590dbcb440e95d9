/*
 * Tests BackgroundServiceLocation and LocationTracker against a fresh local PresenceServer. The
 * device's last GPS fix is set through the LocationManager shadow, which the fused location client
 * here reads, and the geocoder answer through DeviceGeocoder. Before each test fine location is
 * granted, the fix is 52.5163, 13.3777, and the geocoder answers Unter den Linden in Mitte,
 * Berlin. The tests cover the foreground notification and the three posts, stopping when signed
 * out or not permitted, sending nothing for small moves or a hidden location, and the place
 * fallback.
 */
package com.obvelix.presence.services

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.managers.LocationTracker
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.obvelix.presence.activities.MainActivity
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PresenceServer
import testing.DeviceGeocoder
import testing.await

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server per test, on a free port; its state() shows what the app posted.
     */
    private val server = PresenceServer()
    private val service = Robolectric.buildService(BackgroundServiceLocation::class.java)

    private fun moveTo(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        shadowOf(app.getSystemService(LocationManager::class.java)!!)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /**
     * Replaces the answer every Geocoder gives. A null street or sub-locality tests the place
     * fallback.
     */
    private fun geocoderAnswers(street: String?, subLocality: String?) {
        val address = Address(Locale.ENGLISH)
        address.thoroughfare = street
        address.subLocality = subLocality
        address.locality = "Berlin"
        address.countryName = "Germany"
        address.countryCode = "DE"
        DeviceGeocoder.answer = listOf(address)
    }

    /**
     * The JSON text of one report kind held for u1, or null when nothing of that kind has arrived.
     */
    private fun held(kind: String) = server.state().getAsJsonObject("u1")?.get(kind)?.toString()

    @Before
    fun device() {
        // Points the app at this test's server before anything is posted.
        System.setProperty("presence.api.url", server.url)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        moveTo(52.5163, 13.3777)
        geocoderAnswers("Unter den Linden", "Mitte")
    }

    @After
    fun cleanUp() {
        service.destroy()
        server.stop()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun signedInServiceGoesForegroundAndReportsLocationLocalityAndPlace() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        service.create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("presence_service_channel", notification.channelId)
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Four keys: display_name plus location, locality and place.
        await { server.state().getAsJsonObject("u1")?.size() == 4 }
        // The location carries the display name as user_name, the locality gives the geocoder's
        // city, country and ISO code, and the place gives the street.
        val expected = """{"display_name":"Ada",
            "location":{"user_name":"Ada","latitude":52.5163,"longitude":13.3777},
            "locality":{"city":"Berlin","country":"Germany","iso":"DE"},
            "place":{"place":"Unter den Linden"}}"""
        // Parsing the expected text makes the comparison ignore whitespace and key order.
        assertEquals(JsonParser.parseString(expected), server.state().get("u1"))
    }

    @Test
    fun serviceStopsItselfWhenSignedOutOrNotPermitted() {
        service.create().startCommand(0, 1)
        // Signed out, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        // Signed in but without fine location, the new service must stop itself too.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val unpermitted = Robolectric.buildService(BackgroundServiceLocation::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(unpermitted.get()).isStoppedBySelf)
        unpermitted.destroy()
        Thread.sleep(500)
        // The half-second wait gives any stray post time to arrive, yet the server must still hold
        // no user.
        assertEquals(0, server.state().size())
    }

    @Test
    fun smallMovesAndAHiddenLocationSendNothing() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        // Drives LocationTracker directly, with user id and display name, without the service.
        val tracker = LocationTracker(app, "u1", "Ada")
        tracker.requestLocation()
        await { held("location") != null }
        val first = held("location")
        // A 0.00004° latitude move must not post a new location.
        moveTo(52.51634, 13.3777) // about 4 m north
        tracker.requestLocation()
        // Flutter's shared preferences keep keys with a "flutter." prefix. commit() writes at
        // once, so the hidden flag applies to the next request, a move of about 9 km (0.0837°)
        // that must not be posted either.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.ff_locationIsShowing", false).commit()
        moveTo(52.6, 13.3777)
        tracker.requestLocation()
        shadowOf(Looper.getMainLooper()).idle()
        // Runs pending main-looper work and waits, so any wrong post would have arrived by the
        // check.
        Thread.sleep(500)
        assertEquals(first, held("location"))
    }

    @Test
    fun placeFallsBackFromStreetToSubLocalityToCity() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        // With no street, the place falls back to the sub-locality.
        geocoderAnswers(null, "Mitte")
        LocationTracker(app, "u1", "Ada").requestLocation()
        await { held("place") == """{"place":"Mitte"}""" }
        // An empty street counts as missing too. With no sub-locality either, the city is used.
        geocoderAnswers("", null)
        LocationTracker(app, "u1", "Ada").requestLocation()
        await { held("place") == """{"place":"Berlin"}""" }
    }
}
