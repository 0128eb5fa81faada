package util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import model.PermissionStatus

/**
 * 位置情報の権限と端末設定。
 */
object LocationSettingsStore {
    /**
     * Carries only whether the device's location setting is switched on.
     */
    class LocationSettings(val isEnabled: Boolean)

    /**
     * Only fine location counts, so an app holding only coarse location gets NOT.
     */
    fun checkPermission(context: Context): PermissionStatus =
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) PermissionStatus.GRANTED else PermissionStatus.NOT

    fun getLocationSettings(context: Context): LocationSettings {
        // LocationManager.isLocationEnabled is available from API 28.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationSettings(manager.isLocationEnabled)
    }
}
