package app.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.params.LandscapeOrganizerParams
import app.util2.PropertyBag
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Opens the landscape organizer over the main screen, for its result: the landscape picked there.
 */
class LandscapeOrganizerController(private val fragment: Fragment) {
    /**
     * Opens the organizer for the selected location, its landscape selected.
     */
    fun open() {
        val locationId = YoModel.locationManager.getSelectedId()
        openOrganizer(Bundle().apply {
            putString("locationId", YoModel.locationManager.resolveId(locationId))
            putString("selectedLandscapeId", YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId))
        })
    }

    /**
     * Opens the organizer with the given arguments (the landscape to scroll to, a comment to answer).
     */
    fun openOrganizer(args: Bundle) {
        fragment.startActivityForResult(Intent(fragment.requireContext(), LandscapeOrganizerActivity::class.java).putExtras(args), REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 2

        /**
         * The organizer's parameters from its arguments: the landscape selected now
         * ("selectedLandscapeId", else the one to scroll to) and the location it is chosen for
         * ("locationId", or "resolvedLocationId" from Intents.createPickLandscapeIntent, else the
         * selected location).
         */
        fun readParams(args: PropertyBag): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            params.landscapeId = args.getString("selectedLandscapeId") ?: args.getString("extra_scroll_to_landscape")
            val locationManager = YoModel.locationManager
            val locationId = args.getString("locationId") ?: args.getString("resolvedLocationId") ?: locationManager.resolveId(locationManager.getSelectedId())
            params.locationInfo = LocationInfoCollection.getOrNull(locationId)
            return params
        }
    }
}
