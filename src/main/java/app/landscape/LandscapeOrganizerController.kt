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
 * Opens the landscape organizer over the main screen.
 */
class LandscapeOrganizerController(private val fragment: Fragment) {
    fun open() {
        fragment.startActivity(Intent(fragment.requireContext(), LandscapeOrganizerActivity::class.java))
    }

    /**
     * Opens the organizer with the given arguments (the landscape to scroll to, a comment to answer).
     */
    fun openOrganizer(args: Bundle) {
        fragment.startActivity(Intent(fragment.requireContext(), LandscapeOrganizerActivity::class.java).putExtras(args))
    }

    companion object {
        /**
         * The organizer's parameters from its arguments: the landscape selected now
         * ("selectedLandscapeId", else the one to scroll to) and the location it is chosen for
         * ("locationId", else the selected location).
         */
        fun readParams(args: PropertyBag): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            params.landscapeId = args.getString("selectedLandscapeId") ?: args.getString("extra_scroll_to_landscape")
            val locationManager = YoModel.locationManager
            val locationId = args.getString("locationId") ?: locationManager.resolveId(locationManager.getSelectedId())
            params.locationInfo = LocationInfoCollection.getOrNull(locationId)
            return params
        }
    }
}
