/*
 * Connects a Flutter UI to two native background services and to Bluetooth advertising, and
 * switches between them as the activity's visibility changes. configureFlutterEngine builds the
 * three managers and registers a method channel whose calls start or stop the services. When the
 * activity comes to the front (onStart, onResume), it stops the services, starts advertising and
 * clears notifications. When it leaves (onPause, onStop), it stops advertising and starts the
 * services, each gated on permissions and authentication.
 */
package com.obvelix.presence.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

import com.obvelix.presence.services.BackgroundServiceBluetooth
import com.obvelix.presence.services.BackgroundServiceLocation

import io.flutter.embedding.engine.FlutterEngine

import io.flutter.embedding.android.FlutterActivity

import app.managers.BluetoothServiceManager
import app.managers.FirebaseManager
import app.managers.LocationPermissionChecker

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * These fields are assigned in configureFlutterEngine and read by the lifecycle callbacks, so
     * they must be set before onStart runs.
     */
    lateinit var permissionManager: LocationPermissionChecker
    lateinit var bluetoothServiceManager: BluetoothServiceManager
    lateinit var firebaseManager: FirebaseManager
    /**
     * The Dart side must use this exact channel name for its calls to reach handleMethodCall.
     */
    private val CHANNEL = "com.obvelix.presence/background_service"


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {


        super.configureFlutterEngine(flutterEngine)
        permissionManager = LocationPermissionChecker(this)
        bluetoothServiceManager = BluetoothServiceManager(this)
        firebaseManager = FirebaseManager(this)
        val channel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Replies go back to Dart through the result object handed to each call.
        channel.setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        // Only the two names below are handled; every other name goes to result.notImplemented().
        when (call.method) {
            "startBackgroundService" -> {
                activity.startBackgroundServices(result)
            }

            "stopBackgroundService" -> {
                activity.stopBackgroundServices(result)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * cancelAll removes every notification this app has posted; it runs each time the activity
     * returns to the front.
     */
    private fun cancelNotifications() {
        val mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()
    }

    /**
     * Tries the location service, then the Bluetooth service, independently, so one can start
     * while the other is skipped. Both require an authenticated user. The result is answered
     * exactly once, with success(null), from whichever Bluetooth branch runs. The Dart caller
     * therefore always gets success, even when nothing started. Lifecycle callers pass null and
     * get no reply.
     */
    fun startBackgroundServices(result: MethodChannel.Result?) {
        if (permissionManager.hasLocationPermissions() && firebaseManager.isUserAuthenticated()) {
            // Skips the start when the service reports it is already running; this matters because
            // onPause and onStop both call this method.
            if (!BackgroundServiceLocation.isRunning()) {
                val serviceIntent =
                    Intent(
                        this,
                        BackgroundServiceLocation::class.java
                    )
                // The notification title and text are passed to the service as intent extras.
                serviceIntent.putExtra("notificationTitle", "Presence")
                serviceIntent.putExtra(
                    "notificationText",
                    "App features keep working in the background"
                )
                // A refused start is only logged, and the caller still gets result?.success(null) below.
                try {
                    // From Android O on, a start from the background must go through
                    // startForegroundService, and the service then has to call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, serviceIntent)
                        Log.d(
                            "MainActivity",
                            "BackgroundServiceLocation - startForegroundService on SDK: ${Build.VERSION.SDK_INT}"
                        )
                    } else {
                        startService(serviceIntent)
                        Log.d(
                            "MainActivity",
                            "BackgroundServiceLocation - startService on SDK: ${Build.VERSION.SDK_INT}"
                        )
                    }
                } catch (e: Exception) {
                    Log.d(
                        "MainActivity",
                        "BackgroundServiceLocation: app not in a valid state to start foreground service"
                    )
                }
            } else {
                Log.d("MainActivity", "BackgroundServiceLocation service is already running")
            }
        } else {
            Log.d(
                "MainActivity",
                "BackgroundServiceLocation: permissions are not granted OR user is not authenticated"
            )
        }



        // Repeats the location sequence for the Bluetooth service, gated on Bluetooth permissions
        // instead of location ones.
        if (permissionManager.hasBluetoothPermissions() && firebaseManager.isUserAuthenticated()) {
            if (!BackgroundServiceBluetooth.isRunning()) {
                val serviceIntent =
                    Intent(
                        this,
                        BackgroundServiceBluetooth::class.java
                    )
                serviceIntent.putExtra("notificationTitle", "Presence")
                serviceIntent.putExtra(
                    "notificationText",
                    "App features keep working in the background"
                )
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, serviceIntent)
                        Log.d(
                            "MainActivity",
                            "BackgroundServiceBluetooth - startForegroundService on SDK: ${Build.VERSION.SDK_INT}"
                        )
                    } else {
                        startService(serviceIntent)
                        Log.d(
                            "MainActivity",
                            "BackgroundServiceBluetooth - startService on SDK: ${Build.VERSION.SDK_INT}"
                        )
                    }
                } catch (e: Exception) {
                    Log.d(
                        "MainActivity",
                        "BackgroundServiceBluetooth: app not in a valid state to start foreground service"
                    )
                }
                // The reply is sent here, after both services have been tried, whether or not this
                // start succeeded.
                result?.success(null)
            } else {

                Log.d("MainActivity", "BackgroundServiceBluetooth service is already running")
                result?.success(null)
            }
        } else {
            Log.d(
                "MainActivity",
                "BackgroundServiceBluetooth: permissions are not granted or not supported"
            )
            result?.success(null)
        }
    }

    /**
     * Stops only the services that report they are running; the reply is always success(null),
     * even when neither was running.
     */
    fun stopBackgroundServices(result: MethodChannel.Result?) {
        if (BackgroundServiceLocation.isRunning()) {
            stopService(
                Intent(
                    this,
                    BackgroundServiceLocation::class.java
                )
            )
            Log.d("MainActivity", "BackgroundServiceLocation stopped")
        } else {
            Log.d("MainActivity", "BackgroundServiceLocation service is not running")
        }

        if (BackgroundServiceBluetooth.isRunning()) {
            stopService(
                Intent(
                    this,
                    BackgroundServiceBluetooth::class.java
                )
            )
            Log.d("MainActivity", "BackgroundServiceBluetooth stopped")
        } else {
            Log.d("MainActivity", "BackgroundServiceBluetooth service is not running")
        }

        result?.success(null)
    }

    /**
     * Advertising starts only with Bluetooth permissions; otherwise a log line is the only record
     * of why it did not start.
     */
    private fun startAdvertising() {
        val message = if (permissionManager.hasBluetoothPermissions()) {
            bluetoothServiceManager.startAdvertising()
            "Advertising started"
        } else {
            "Bluetooth permissions are not granted or advertising is not supported"
        }
        Log.d("MainActivity", message)
    }

    private fun stopAdvertising() {
        // Runs without a permission check, unlike startAdvertising.
        bluetoothServiceManager.stopAdvertising()
        Log.d("MainActivity", "Advertising stopped")
    }

    /**
     * Leaving the foreground hands the work to the services: advertising stops, then the services
     * start. Both onPause and onStop run this pair, so it happens twice on each exit.
     */
    override fun onPause() {
        super.onPause()
        stopAdvertising()
        startBackgroundServices(null)
        Log.d("MainActivity", "onPause finished")
    }

    /**
     * Returning to the foreground reverses onPause: the services stop, advertising resumes and
     * notifications clear. onStart runs the same steps just before this.
     */
    override fun onResume() {
        super.onResume()
        stopBackgroundServices(null)
        startAdvertising()
        cancelNotifications()
        Log.d("MainActivity", "onResume finished")
    }

    override fun onStart() {
        super.onStart()
        // Repeats onResume's steps; stopBackgroundServices skips services that are not running, so
        // the second call only logs.
        stopBackgroundServices(null)
        startAdvertising()
        cancelNotifications()
        Log.d("MainActivity", "onStart finished")
    }

    override fun onStop() {
        super.onStop()
        stopAdvertising()
        startBackgroundServices(null)
        Log.d("MainActivity", "onStop finished")
    }
}
