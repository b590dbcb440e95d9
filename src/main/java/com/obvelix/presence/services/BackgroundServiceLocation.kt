/*
 * Runs a service that subscribes to location updates for the signed-in user while the app is in
 * the background. Each start command checks location permission and sign-in and stops the service
 * if either check fails. It then reads the user id and display name from FirebaseManager. Only
 * when both are present does it build a LocationTracker and start its subscription. The service
 * goes foreground either way. onDestroy stops the subscription, and the companion flag follows
 * onCreate and onDestroy.
 */
package com.obvelix.presence.services

import android.annotation.SuppressLint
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
import app.managers.FirebaseManager
import app.managers.LocationPermissionChecker
import app.managers.LocationTracker
import com.obvelix.presence.R
import com.obvelix.presence.activities.MainActivity

class BackgroundServiceLocation : Service() {
    companion object {
        /**
         * Lifecycle flag only: it is true between onCreate and onDestroy, even when no tracker was
         * started.
         */
        private var running = false
        fun isRunning() = running
    }    
    /**
     * Null until a start command finds both a user id and a display name. Each such command
     * assigns a new tracker, and onDestroy stops only the one held here.
     */
    private var locationTracker: LocationTracker? = null
    private lateinit var permissionManager: LocationPermissionChecker
    /**
     * Both are assigned at the start of each onStartCommand before use and are not read anywhere
     * else.
     */
    private lateinit var firebaseManager: FirebaseManager

    /**
     * Same channel id and settings as the Bluetooth service, so both services share one channel on
     * API 26 and above.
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
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE supplies the mutability flag that API 31 and above require.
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
        Log.d("BackgroundServiceLocation", "BackgroundServiceLocation created")
        running = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing is stopped if the checks failed or the user id or display name was missing,
        // because the tracker is still null.
        locationTracker?.stopLocationSubscription()
        running = false
        Log.d( "BackgroundServiceLocation", "BackgroundServiceLocation destroyed")
    }

    /**
     * Silences the lint check on foreground service type for this method. The type is still passed
     * at runtime from API 29.
     */
    @SuppressLint("ForegroundServiceType")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        permissionManager = LocationPermissionChecker(this)
        firebaseManager = FirebaseManager(this)

        // Failing either check ends the service right away, so no tracker or notification is
        // created.
        if (!permissionManager.hasLocationPermissions() || !firebaseManager.isUserAuthenticated()) {
            Log.d("BackgroundServiceLocation", "BackgroundServiceLocation NOT started due to permissions")
            stopSelf()
            return START_STICKY_COMPATIBILITY
        }
        
        return try {
            Log.d("BackgroundServiceLocation", "BackgroundServiceLocation onStartCommand called")
            
            // Start location tracking
            val userId = FirebaseManager.getUserId()
            // If the user id or display name is null, tracking is skipped silently. The service
            // still goes foreground and returns START_STICKY.
            if (userId != null) {
                val displayName = FirebaseManager.getDisplayName()
                if (displayName != null) {
                    Log.d("BackgroundServiceLocation", "User ID: $userId, Display Name: $displayName")
                    locationTracker = LocationTracker(this, userId, displayName)
                    locationTracker?.startLocationSubscription()
                }
            }
            
            createNotificationChannel()
            val notification = createNotification()

            // From API 29 the location type is passed. It must match a type declared for this
            // service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, 
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(1, notification)
            }
            Log.d("BackgroundServiceLocation", "BackgroundServiceLocation startForeground on SDK: ${Build.VERSION.SDK_INT}")
            
            // Asks the system to recreate the service after it is killed. The new onStartCommand
            // runs the checks again and builds a fresh tracker.
            START_STICKY
            
        } catch (e: Exception) {
            // Reached when the tracker, the channel or startForeground throws, for example when a
            // foreground start is not allowed from the background. The service stops instead of
            // crashing.
            Log.d("BackgroundServiceLocation", "BackgroundServiceLocation: app not in a valid state to start foreground service")
            stopSelf()
            START_STICKY_COMPATIBILITY
        }
    }
}
