/*
 * Builds the location permission list for the running Android version and checks both request
 * results and current grants against it. On API 31 and up, either fine or coarse location counts
 * as access; on older versions only fine location does.
 */
package location.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import app.core2.AppContext
import permissions.PermissionHelper

/**
 * Centralizes version-aware location permission checks and request specifications.
 */
object LocationPermissions {
    /**
     * Returns the object itself for callers that expect an instance.
     */
    val instance: LocationPermissions
        get() = this

    /**
     * The JVM name keeps this getter from clashing with getRequiredPermissions.
     */
    @get:JvmName("requiredPermissionsValue")
    val requiredPermissions: Array<String>
        get() = getRequiredPermissions()

    @JvmStatic
    fun getRequiredPermissions(): Array<String> {
        // Fine location is always at index 0, which isGranted relies on.
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 31) {
            // Coarse location lands at index 1, the second slot isGranted checks on API 31 and up.
            permissions += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Background location is requested on API 29 only.
        if (Build.VERSION.SDK_INT == 29) {
            permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        return permissions.toTypedArray()
    }

    /**
     * Checks whether the given permission grants indicate location access.
     */
    @JvmStatic
    fun isGranted(grantResults: IntArray?): Boolean {
        if (grantResults == null) return false
        return if (Build.VERSION.SDK_INT >= 31) {
            (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) ||
                (grantResults.getOrNull(1) == PackageManager.PERMISSION_GRANTED)
        } else {
            grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasLocationPermission(): Boolean {
        val context = AppContext.context
        // Below API 23 there are no runtime permissions, so access is assumed.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }
        return if (Build.VERSION.SDK_INT >= 31) {
            PermissionHelper.hasPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) || PermissionHelper.hasPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            PermissionHelper.hasPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }
}
