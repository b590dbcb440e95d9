/*
 * Runs a service that starts Bluetooth advertising and keeps it going while the app is in the
 * background. Each start command first checks Bluetooth permission and sign-in and stops the
 * service if either check fails. Otherwise it reuses or creates a BluetoothServiceManager, starts
 * advertising, and promotes the service to the foreground with a notification. onDestroy disposes
 * the manager. The companion flag follows onCreate and onDestroy, so other code can ask whether an
 * instance is alive.
 */
package com.obvelix.presence.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.managers.BluetoothServiceManager
import app.managers.FirebaseManager
import app.managers.LocationPermissionChecker
import com.obvelix.presence.R
import com.obvelix.presence.activities.MainActivity

class BackgroundServiceBluetooth : Service() {  
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. It says nothing about whether advertising
         * started or the foreground promotion succeeded.
         */
        private var running = false
        fun isRunning() = running
    }

    /**
     * Null until a start command passes both checks. Later start commands reuse the same manager
     * and call startAdvertising on it again.
     */
    private var bluetoothServiceManager: BluetoothServiceManager? = null
    /**
     * Both are assigned at the top of every onStartCommand before they are read, and no other
     * method reads them, so lateinit access cannot throw.
     */
    private lateinit var permissionManager: LocationPermissionChecker
    private lateinit var firebaseManager: FirebaseManager
    
    /**
     * Channels exist only from API 26. Registering the same id again does not create a duplicate,
     * so calling this on every start command is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "presence_service_channel"
            val channelName = "Presence service channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT lets repeated calls reuse one PendingIntent.
        // From API 31 a mutability flag such as FLAG_IMMUTABLE must be given.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel id must match the one registered in createNotificationChannel, or the
        // notification is not shown on API 26 and above.
        return NotificationCompat.Builder(this, "presence_service_channel")
            .setContentTitle("Presence")
            .setContentText("App features keep working in the background")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)
            .build()
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth created")
        running = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is still null if the service was destroyed before any start command passed
        // the checks.
        bluetoothServiceManager?.dispose()
        running = false
        Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        permissionManager = LocationPermissionChecker(this)
        firebaseManager = FirebaseManager(this)

        // If either check fails, stopSelf ends the service before any manager or notification is
        // created.
        if (!permissionManager.hasBluetoothPermissions() || !firebaseManager.isUserAuthenticated()) {
            Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth NOT started due to permissions")
            stopSelf()
            return START_STICKY_COMPATIBILITY
        }

        // Any exception from advertising, channel setup or startForeground is caught. One example
        // is the system refusing a foreground start from the background on newer APIs. The service
        // then stops itself.
        return try {
            Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth onStartCommand called")
            
            // Start the bluetooth service; a repeated start command keeps the running manager
            bluetoothServiceManager = bluetoothServiceManager ?: BluetoothServiceManager(this)
            bluetoothServiceManager?.startAdvertising()
            
            createNotificationChannel()
            val notification = createNotification()
            
            // From API 29 the foreground type is passed explicitly. It must be one of the types
            // declared for this service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, 
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            } else {
                startForeground(1, notification)
            }
            Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth startForeground on SDK: ${Build.VERSION.SDK_INT}")

            // START_STICKY asks the system to recreate the service after it is killed and call
            // onStartCommand again with a null intent. The intent is never read here, so that call
            // follows the same path.
            START_STICKY
        } catch (e: Exception) {
            Log.d("BackgroundServiceBluetooth", "BackgroundServiceBluetooth: app not in a valid state to start foreground service")
            stopSelf()
            START_STICKY_COMPATIBILITY
        }
    }
}
