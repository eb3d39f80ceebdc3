/*
 * Answers permission queries from a plain Context. Storage is checked through PermissionUtils with
 * its manifest name, and location through LocationPermissions. The companion maps each
 * PermissionKind to the manifest string that ActivityPermissionChecker also uses.
 */
package app.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import app.activity2.PermissionHandler
import app.activity2.PermissionKind
import app.activity2.PermissionManager
import app.util4.DeviceUtils
import app.util5.PermissionUtils
import location.permission.LocationPermissions

class ContextPermissionChecker(private val context: Context) : PermissionManager() {

    override val permissionHandler: PermissionHandler
        get() = ContextPermissionResults()

    override fun hasPermission(permission: PermissionKind): Boolean {
        return when(permission) {
            PermissionKind.STORAGE -> PermissionUtils.hasPermission(context, permissionName(permission))
            PermissionKind.LOCATION -> LocationPermissions.instance.hasLocationPermission()
        }
    }

    override fun shouldShowRationale(permission: PermissionKind): Boolean {
        // The cast throws ClassCastException unless the constructor was given an Activity.
        return DeviceUtils.isPermissionPermanentlyDenied(context as Activity, permissionName(permission))
    }


    companion object {
        /**
         * STORAGE maps to WRITE_EXTERNAL_STORAGE and LOCATION to ACCESS_FINE_LOCATION. Because
         * this when is exhaustive, adding a PermissionKind entry will not compile until it is
         * mapped here.
         */
        fun permissionName(permission: PermissionKind): String {
            return when (permission) {
                PermissionKind.STORAGE -> {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
                PermissionKind.LOCATION -> {
                    Manifest.permission.ACCESS_FINE_LOCATION
                }
            }
        }
    }


    class ContextPermissionResults : PermissionHandler() {
        override fun isRationaleNeeded(): Boolean {
            // Returns true whenever location permission is already held, whatever permission was
            // asked about.
            return LocationPermissions.instance.hasLocationPermission()
        }

        override fun hasGrantResults(grantResults: IntArray): Boolean {
            return LocationPermissions.isGranted(grantResults)
        }

    }
}
