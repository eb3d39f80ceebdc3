/*
 * Offers the location permission at most once. shouldOffer lets the guide run only while geo
 * location is on, the permission is missing and the feature is unseen. onLaunch shows a dialog
 * whose button requests the permissions, and the guide stops when that dialog goes away.
 */
package app.onboarding

import android.app.Activity
import i18n.Strings
import location.permission.LocationPermissions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Asks once for the location permission while the home follows the device's location but the
 * permission is not granted.
 */
class LocationPermissionOfferController(host: StartGuideController) : TutorialGuideBase(host) {
    override fun onLaunch() {
        val activity = startGuide.mainFragment.requireActivity()
        // The feature is marked seen before the dialog appears, so a declined or dismissed offer
        // is not repeated.
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        showGuideDialog(
            activity,
            Strings.get("Location"),
            Strings.get("Allow access to your location to see the weather where you are"),
            Strings.get("Allow"),
            { activity.requestPermissions(LocationPermissions.getRequiredPermissions(), REQUEST_CODE) }
        ) {
            if (active) stop()
        }
    }

    companion object {
        const val FEATURE_ID = "locationPermission"
        private const val REQUEST_CODE = 7

        /**
         * Without an activity this is false; otherwise all three conditions must hold.
         */
        fun shouldOffer(activity: Activity?): Boolean {
            if (activity == null) return false
            return YoModel.locationManager.isGeoLocationEnabled() &&
                !LocationPermissions.hasLocationPermission() &&
                !GeneralOptions.wasFeatureSeen(FEATURE_ID)
        }
    }
}
