/*
 * Advertises this device over Bluetooth LE and serves a GATT server whose one readable
 * characteristic returns the current user id from FirebaseManager. startAdvertising goes through
 * startSubscription, which runs a Timer task at once and then every 5 seconds; each tick calls
 * runAdvertising when Bluetooth is on and advertiseCallback is null. A non-null advertiseCallback
 * is the only record that advertising is running. Clearing it, on start failure or when Bluetooth
 * is off, makes the next tick start again. stopAdvertising, also reached through dispose, stops
 * advertising, closes the GATT server and cancels the timer.
 */
package app.managers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class BluetoothServiceManager(private val context: Context) {

    // Declare necessary properties and variables
    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Stays null on a device without Bluetooth, so isBluetoothEnabled returns false and no tick
     * ever advertises.
     */
    private var bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * isAdvertising reads only this field. It is set before startAdvertising is called, and
     * cleared on start failure, when Bluetooth is off, or in stopAdvertising.
     */
    private var advertiseCallback: AdvertiseCallback? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Null means no subscription is running. runAdvertising checks this so that a tick already
     * under way does nothing after a stop.
     */
    private var subscriptionTimer: Timer? = null
    /**
     * Set for the length of one tick; a tick that finds it set returns at once.
     */
    private var busy = false

    companion object {
        /**
         * Used as the service UUID, the characteristic UUID and the advertised service UUID. The
         * read callback matches requests on it for that reason.
         */
        val SERVICE_UUID: UUID = UUID.fromString("514741CE-174E-4BAC-A814-092E77F6B7E5")
    }

    init {
        Log.i("BluetoothManager", ">>>>>>>>>>> Bluetooth service manager initialized")
    }

    /**
     * When no timer exists this only logs. A tick already running still finishes.
     */
    fun cancelSubscription() {
        subscriptionTimer?.cancel()
        subscriptionTimer = null

        Log.i("BluetoothManager", ">>>>>>>>>>> Bluetooth subscription canceled")
    }

    fun dispose() {
        Log.i("BluetoothManager", ">>>>>>>>>>> Disposing BluetoothServiceManager")
        stopAdvertising()
    }

    /**
     * Cancelling first means repeated calls leave a single timer. The first tick runs with no
     * delay, then every 5000 ms.
     */
    fun startSubscription() {
        Log.i("BluetoothManager", ">>>>>>>>>>> Initializing Bluetooth subscription")

        cancelSubscription()
        subscriptionTimer = Timer()
        subscriptionTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (busy) return
                busy = true

                if (!isBluetoothEnabled()) {
                    Log.d("BluetoothManager", ">>>>>>>>>>> Bluetooth is not enabled.")
                    // Advertising ends with Bluetooth; it starts again once Bluetooth is back on
                    advertiseCallback = null
                    busy = false
                    return
                }

                // After a successful start the callback stays set, so later ticks do nothing until
                // it is cleared; a failed start is retried within 5 seconds.
                if (!isAdvertising()) {
                    Log.d(
                        "BluetoothManager",
                        ">>>>>>>>>>> Bluetooth is not advertising. Starting advertising."
                    )
                    runAdvertising()
                }

                busy = false
            }
        }, 0, 5000)

        Log.i("BluetoothManager", ">>>>>>>>>>> Bluetooth subscription initialized")
    }

    fun isAdvertising(): Boolean {
        val isAdvertising = advertiseCallback != null
        Log.i("BluetoothManager", ">>>>>>>>>>> Is advertising: $isAdvertising")
        return isAdvertising
    }

    fun isBluetoothEnabled(): Boolean {
        val isEnabled = bluetoothAdapter?.isEnabled == true
        Log.i("BluetoothManager", ">>>>>>>>>>> Bluetooth enabled: $isEnabled")
        return isEnabled
    }

    /**
     * Passed to openGattServer in runAdvertising, and receives the requests of every connected
     * client.
     */
    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            Log.i("BluetoothManager", ">>>>>>>>>>> onCharacteristicReadRequest called")

            // Reads of any other characteristic get no response.
            if (characteristic?.uuid == SERVICE_UUID) {
                // The id is read fresh on each request, not from the value stored on the
                // characteristic. With a null id, a null value is sent.
                val value = FirebaseManager.getUserId()?.toByteArray()
                Log.i(
                    "BluetoothManager",
                    ">>>>>>>>>>> Characteristic value to respond: ${value?.toString(Charsets.UTF_8)}"
                )
                // Long reads arrive in pieces by offset. For a 30-byte id and offset 22 the last 8
                // bytes are sent, and an offset past the end sends an empty array.
                gattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value?.drop(offset)?.toByteArray()
                )
            }
        }

        // Only logs; no per-device state is kept.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> Log.i(
                    "BluetoothManager",
                    ">>>>>>>>>>> Device connected: ${device?.address}"
                )

                BluetoothProfile.STATE_DISCONNECTED -> Log.i(
                    "BluetoothManager",
                    ">>>>>>>>>>> Device disconnected: ${device?.address}"
                )
            }
        }
    }

    /**
     * Shares the instance lock with stopAdvertising, so a timer tick cannot run between the steps
     * of a teardown.
     */
    @Synchronized
    fun runAdvertising() {
        Log.i("BluetoothManager", ">>>>>>>>>>> Running advertising")
        // Stopped while this timer run was under way
        if (subscriptionTimer == null) return

        // Without a user id nothing is opened or advertised, and advertiseCallback stays null, so
        // the next tick tries again.
        val userId = FirebaseManager.getUserId()?.toByteArray()
        if (userId == null) {
            Log.e("BluetoothManager", ">>>>>>>>>>> User UID is null, cannot start advertising.")
            return
        }

        // Initialize and configure the GATT server
        if (gattServer == null) {
            Log.i("BluetoothManager", ">>>>>>>>>>> Opening GATT server")
            // openGattServer can return null, which the elvis branch below logs.
            gattServer = bluetoothManager.openGattServer(context, gattServerCallback)
        }

        // Add services and characteristics
        gattServer?.let { server ->
            val service =
                BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val characteristic = BluetoothGattCharacteristic(
                SERVICE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            )
            characteristic.value = FirebaseManager.getUserId()?.toByteArray()
            service.addCharacteristic(characteristic)
            // The server outlives Bluetooth-off ticks, so this check keeps a reused server from
            // getting the service twice. A newly opened server gets it again.
            if (server.getService(SERVICE_UUID) == null) server.addService(service)
            Log.i("BluetoothManager", ">>>>>>>>>>> GATT service added")
        } ?: Log.e("BluetoothManager", ">>>>>>>>>>> Unable to create BluetoothGattServer")

        // Configure advertisement data and settings
        advertiser =
            bluetoothAdapter?.bluetoothLeAdvertiser?.apply {

                // Assigned before the start call, so isAdvertising already returns true while the
                // result is pending.
                advertiseCallback = object : AdvertiseCallback() {
                    override fun onStartFailure(errorCode: Int) {
                        Log.e(
                            "BluetoothManager",
                            ">>>>>>>>>>> Advertising onStartFailure: $errorCode"
                        )
                        advertiseCallback = null
                        super.onStartFailure(errorCode)
                    }

                    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                        Log.i(
                            "BluetoothManager",
                            ">>>>>>>>>>> Advertising onStartSuccess: $settingsInEffect"
                        )
                        super.onStartSuccess(settingsInEffect)
                    }
                }

                // The advertisement is connectable so that clients can connect and read the
                // characteristic. A timeout of 0 sets no time limit.
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build()

                // Carries only the service UUID and the TX power, not the device name.
                val data = AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(true)
                    .addServiceUuid(ParcelUuid(SERVICE_UUID))
                    .build()

                startAdvertising(settings, data, advertiseCallback)
                Log.i("BluetoothManager", ">>>>>>>>>>> Advertising started")
            }
    }

    /**
     * Nothing is advertised here; the first timer tick, which runs at once, does the work.
     */
    fun startAdvertising() {
        Log.i("BluetoothManager", ">>>>>>>>>>> Starting advertising")
        startSubscription()
    }

    @Synchronized
    fun stopAdvertising() {
        Log.i("BluetoothManager", ">>>>>>>>>>> Stopping advertising")

        // The same callback object that started advertising must be passed in order to stop it.
        if (isAdvertising()) {
            advertiser?.stopAdvertising(advertiseCallback)
            advertiseCallback = null
            Log.i("BluetoothManager", ">>>>>>>>>>> Advertising stopped")
        }

        // A later runAdvertising opens a new server and adds the service to it again.
        gattServer?.close()
        gattServer = null

        cancelSubscription()
    }
}
