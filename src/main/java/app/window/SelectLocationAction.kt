package app.window

import app.core2.Callback2
import yo.lib.mp.model.YoModel

/**
 * Runs on the worker thread once a location has been shown: the model selects it too.
 */
class SelectLocationAction(private val locationId: String) : Callback2 {
    override fun run() {
        YoModel.locationManager.selectLocation(locationId)
    }
}
