package app.window

import app.core2.Callback2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * Runs on the worker thread once a location has been shown: the model selects it too, home
 * without a recents entry.
 */
class SelectLocationAction(private val locationId: String) : Callback2 {
    override fun run() {
        YoModel.locationManager.selectLocation(locationId, locationId == LocationId.HOME)
    }
}
