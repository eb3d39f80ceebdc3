package app.landscape

import app.activity.BaseFragment
import app.radar.RadarFragment
import yo.lib.mp.model.YoModel

/**
 * The main screen's fragment: hosts the landscape window of the home location.
 */
class MainFragment : BaseFragment() {
    var isDisposed = false
        private set

    /**
     * Shows the radar map of the selected location over the main screen; back returns here.
     */
    fun openRadar() {
        val locationId = YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId())
        parentFragmentManager.beginTransaction()
            .add(id, RadarFragment.create(locationId))
            .addToBackStack("radar")
            .commit()
    }

    override fun doDestroy() {
        isDisposed = true
    }

    companion object {
        @JvmField
        var debugLogging = false
    }
}
