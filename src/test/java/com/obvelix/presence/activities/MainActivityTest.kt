/*
 * Tests MainActivity under Robolectric: its channel registration, the hand-off between the two
 * background services and in-app Bluetooth advertising on launch and pause, and the start and stop
 * channel calls with their sign-in and permission rules. The services never run. started() and
 * stopped() consume the start and stop requests Robolectric recorded, and runServices only creates
 * both services. Each test begins with Bluetooth on. cleanUp stops advertising, destroys the
 * created services and signs out, so the next test starts signed out.
 */
package com.obvelix.presence.activities

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import com.google.firebase.auth.FirebaseAuth
import com.obvelix.presence.R
import com.obvelix.presence.services.BackgroundServiceBluetooth
import com.obvelix.presence.services.BackgroundServiceLocation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import testing.await

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Controllers of the services created by runServices, destroyed after each test.
     */
    private val running = ArrayList<ServiceController<*>>()
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * The order a start is expected to request them in, location first; started() comparisons
     * depend on it.
     */
    private val both = listOf(BackgroundServiceLocation::class.java.name, BackgroundServiceBluetooth::class.java.name)

    @Before
    fun device() {
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun cleanUp() {
        // Every test must call launch, or reading the lateinit activity here throws.
        activity.get().bluetoothServiceManager.stopAdvertising()
        running.forEach { it.destroy() }
        FirebaseAuth.getInstance().signOut()
    }

    private fun launch() {
        // setup() runs create through resume, so the foreground hand-off has already happened when
        // launch returns.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the reply text: "success null", "notImplemented", or null when the channel has no
     * handler.
     */
    private fun send(method: String, channel: String = "com.obvelix.presence/background_service") =
        activity.get().flutterEngine.dartExecutor.binaryMessenger.send(channel, method)

    private fun runServices() {
        // Only create runs, with no start command, so both services already exist, as if left
        // running, when the activity takes over.
        running += Robolectric.buildService(BackgroundServiceLocation::class.java).create()
        running += Robolectric.buildService(BackgroundServiceBluetooth::class.java).create()
    }

    /**
     * Drains the started-service queue in order, so each call sees only the starts since the
     * previous one. It is a list because order and repeats count.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    /**
     * A set, because stop order is not checked and repeated stops collapse.
     */
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet()

    /**
     * Advertising requests held by the shadow advertiser. The drop to 0 after pause shows that
     * stopping advertising removes them.
     */
    private fun advertisements() = shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount

    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    @Test
    fun launchRegistersTheChannel() {
        launch()
        // An unknown method on the app's channel gets notImplemented. Any other channel has no
        // handler, so the reply is null.
        assertEquals("notImplemented", send("unknownMethod"))
        assertNull(send("stopBackgroundService", channel = "another/channel"))
    }

    @Test
    fun foregroundHandOffStopsServicesStartsAdvertisingAndClearsNotifications() {
        grantAll()
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        runServices()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // Posts an unrelated notification, so launch has something to clear.
        notifications.notify(7, Notification.Builder(app, "any").setSmallIcon(R.drawable.notification_icon).build())
        launch()
        assertEquals(both.toSet(), stopped())
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        // Advertising comes from the app's timer work, so it is awaited instead of checked at
        // once.
        await { advertisements() == 1 }
    }

    @Test
    fun backgroundHandOffStopsAdvertisingAndStartsBothServices() {
        grantAll()
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        launch()
        await { advertisements() == 1 }
        // pause alone both ends advertising and requests both services.
        activity.pause()
        assertEquals(0, advertisements())
        assertEquals(both, started())
    }

    @Test
    fun startBackgroundServiceStartsBothServicesOnlyWhenSignedIn() {
        grantAll()
        launch()
        // Signed out, the call still replies with success but requests no service.
        assertEquals("success null", send("startBackgroundService"))
        assertEquals(emptyList<String>(), started())
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        assertEquals("success null", send("startBackgroundService"))
        assertEquals(both, started())
    }

    @Test
    fun stopBackgroundServiceStopsTheRunningServices() {
        launch()
        runServices()
        assertEquals("success null", send("stopBackgroundService"))
        assertEquals(both.toSet(), stopped())
    }

    @Test
    fun eachServiceNeedsItsOwnPermission() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        // Coarse location is enough for the location service. Advertise without connect fails the
        // Bluetooth check on API 31 and up, so only location starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE)
        launch()
        send("startBackgroundService")
        assertEquals(listOf(BackgroundServiceLocation::class.java.name), started())
        // The grants are swapped: no location permission but both Bluetooth ones, so only the
        // Bluetooth service is requested.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        send("startBackgroundService")
        assertEquals(listOf(BackgroundServiceBluetooth::class.java.name), started())
        // The channel call requests services only and never starts in-app advertising.
        assertTrue(advertisements() == 0)
    }
}
