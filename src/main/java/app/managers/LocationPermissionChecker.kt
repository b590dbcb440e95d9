/*
 * Each check asks ContextCompat.checkSelfPermission at the moment of the call, so grants and
 * revocations made while the app runs show at once. Build.VERSION.SDK_INT is the device's API
 * level, and it picks the Bluetooth pair.
 */
package app.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Location needs fine or coarse location; Bluetooth needs advertise and connect from API 31, and
 * BLUETOOTH with BLUETOOTH_ADMIN below it.
 */
class LocationPermissionChecker(private val context: Context) {

    fun hasLocationPermissions(): Boolean =
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasBluetoothPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both permissions are needed. MainActivityTest grants advertise without connect and
            // expects no Bluetooth service, which shows that one alone gives false.
            isGranted(Manifest.permission.BLUETOOTH_ADVERTISE) &&
                isGranted(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            isGranted(Manifest.permission.BLUETOOTH) &&
                isGranted(Manifest.permission.BLUETOOTH_ADMIN)
        }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
