package app.platform

import location.permission.LocationPermissions

/**
 * Whether the app may read the device location.
 */
object LocationPermission {
    @JvmStatic
    fun isGranted(): Boolean = LocationPermissions.instance.hasLocationPermission()
}
