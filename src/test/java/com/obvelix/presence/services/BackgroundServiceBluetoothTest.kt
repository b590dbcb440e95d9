/*
 * Tests BackgroundServiceBluetooth under Robolectric. The service must run in the foreground,
 * advertise the service UUID and serve the user id from a GATT server, and stop itself when signed
 * out. It must also wait for Bluetooth to come on and advertise again after a failure or after
 * Bluetooth was off. Private state is reached by reflection: the service's bluetoothServiceManager
 * field and, inside it, gattServer and advertiseCallback. Renaming any of these fields breaks the
 * tests.
 */
package com.obvelix.presence.services

import android.Manifest
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.os.ParcelUuid
import app.managers.BluetoothServiceManager
import app.managers.BluetoothServiceManager.Companion.SERVICE_UUID
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceBluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * One controller per test; each test calls create on it, and cleanUp destroys it.
     */
    private val service = Robolectric.buildService(BackgroundServiceBluetooth::class.java)

    private fun advertisements() = shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount

    /**
     * Looks the field up on this object's own class only, not its superclasses. !! fails the test
     * when the field holds null.
     */
    private fun Any.field(name: String) =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    private fun manager() = service.get().field("bluetoothServiceManager") as BluetoothServiceManager

    private fun gattServer() = manager().field("gattServer") as BluetoothGattServer

    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun cleanUp() {
        service.destroy()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun serviceGoesForegroundAdvertisesAndStopsAllOnDestroy() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        // The background hand-off asks twice (onPause and onStop) before the service runs
        service.create().startCommand(0, 1).startCommand(0, 2)
        // startForeground sets lastForegroundNotification, whose channel must be
        // presence_service_channel.
        assertEquals("presence_service_channel", shadowOf(service.get()).lastForegroundNotification.channelId)
        await { advertisements() == 1 }
        val server = gattServer()
        // The GATT server is fetched before destroy so that it can still be checked for closing
        // afterwards.
        service.destroy()
        assertEquals(0, advertisements())
        assertTrue(shadowOf(server).isClosed)
    }

    @Test
    fun gattServerAndAdvertisementCarryTheUserId() {
        val uid = "Xq3vR8sT2uW6yZ1aB4cD7eF9gH0j" // longer than one read at the default MTU (22 bytes)
        FirebaseAuth.getInstance().signIn(uid, "Ada")
        service.create().startCommand(0, 1)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        await { advertiser.lastAdvertisingData != null }
        assertEquals(listOf(ParcelUuid(SERVICE_UUID)), advertiser.lastAdvertisingData.serviceUuids)
        val server = gattServer()
        val characteristic = server.getService(SERVICE_UUID).getCharacteristic(SERVICE_UUID)
        // The characteristic value is the id's UTF-8 bytes, which for this ASCII id is 28 bytes.
        assertArrayEquals(uid.toByteArray(), characteristic.value)
        val peer = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Requests 1 and 2 read at offsets 0 and 22. Each response carries everything from its
        // offset on: all 28 bytes at 0, then the last 6, "F9gH0j", at 22.
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(peer, 1, 0, characteristic)
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(peer, 2, 22, characteristic)
        assertEquals(listOf(uid, uid.substring(22)), shadowOf(server).responses.map { String(it) })
    }

    @Test
    fun advertisesOnlySignedInAndOnceBluetoothComesOn() {
        val signedOut = Robolectric.buildService(BackgroundServiceBluetooth::class.java).create().startCommand(0, 1)
        // Signed out, a start command makes the service stop itself.
        assertTrue(shadowOf(signedOut.get()).isStoppedBySelf)
        signedOut.destroy()
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        shadowOf(adapter).setEnabled(false)
        service.create().startCommand(0, 1)
        Thread.sleep(500)
        // With Bluetooth off, half a second passes without any advertising request.
        assertEquals(0, advertisements())
        shadowOf(adapter).setEnabled(true)
        // The service must notice the adapter coming on by itself and advertise within 8 s.
        await(seconds = 8) { advertisements() == 1 }
    }

    @Test
    fun advertisingStartsAgainAfterAFailureAndAfterBluetoothWasOff() {
        FirebaseAuth.getInstance().signIn("u1", "Ada")
        service.create().startCommand(0, 1)
        await { advertisements() == 1 }
        (manager().field("advertiseCallback") as AdvertiseCallback).onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
        await(seconds = 8) { advertisements() == 2 }
        shadowOf(adapter).setEnabled(false)
        // Bluetooth going off must end advertising, and coming back on must bring a third request.
        await(seconds = 8) { !manager().isAdvertising() }
        shadowOf(adapter).setEnabled(true)
        await(seconds = 8) { advertisements() == 3 }
    }
}
