package app.radar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.geo.GeoPoint
import app.radar2.MapRegion
import app.radar2.TileOverlayController
import app.radar2.TimeMoment
import app.state3.RequestStatus
import app.state4.ForecaRequestFactory
import app.weather.radar.WeatherCellsController
import cytenex.CyteNexClient
import cytenex.RadarTileLoader
import model.LabeledValue
import yo.app.R
import yo.host.map.YoGoogleMap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.options.DebugOptions
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar

/**
 * The radar map of a location: the map with the radar frames laid over it as tile overlays, a
 * time line of the frames with a play button, and the weather cells above the time line.
 */
class RadarFragment : Fragment() {
    internal val myWeatherCellsController = WeatherCellsController()
    private var map: YoGoogleMap? = null
    private var location: Location? = null
    /** The moments whose weather cells were last asked for. */
    private var cellsMoments: List<TimeMoment>? = null

    var controller: TileOverlayController? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.radar_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val locationId = requireArguments().getString(ARG_LOCATION_ID)
        if (locationId != null) {
            location = Location(YoModel.locationManager, "radar").also { it.select(locationId) }
        }
        val timeBar = timeControlBar.timeLineSeekBar
        timeBar.post { WeatherCellsRefresher(timeBar, this).invoke() }
        // Retry after an error: the map's frames again (the address may have come since), or the cells.
        timeBar.retryEvent.add { map?.let { onMapReady(it) } }
        timeBar.weatherRetryEvent.add { cellsMoments = null; controller?.let { showTimeLine(it.timeMomentsList) } }
        // With no frames (capabilities loading, failed or none for the region) Play has nothing to
        // play; until the capabilities are applied the controller holds a placeholder moment, not live.
        // The button stays disabled until the time line has frames.
        timeControlBar.playButton.disableButton()
        timeControlBar.playButton.playSignal.add { if (controller?.timeMomentsList?.any { it.isNow } == true) controller?.onPlayClick() }
        timeControlBar.playButton.pauseSignal.add { controller?.onPauseClick() }
        val map = YoGoogleMap(requireActivity(), childFragmentManager)
        this.map = map
        map.onMapReady.addOnce { onMapReady(map) }
        map.createMapAndLoadAsync(R.id.map)
    }

    private fun onMapReady(map: YoGoogleMap) {
        val info = location?.info
        val center = info?.getEarthPosition()?.let { GeoPoint(it.latitude, it.longitude) } ?: GeoPoint(0.0, 0.0)
        map.moveCamera(center, INITIAL_ZOOM)
        val baseUrl = DebugOptions.mapServerUrl ?: YoModel.remoteConfig.getString("foreca_radar_base_url") ?: ""
        // No map server address until the remote config is fetched: the radar shows its error.
        if (baseUrl.isEmpty()) return timeControlBar.timeLineSeekBar.setState(TimeLineSeekBar.ViewState.ERROR)
        this.controller?.dispose()
        val controller = TileOverlayController(
            map,
            regionOf(info?.findCountryCode()),
            1,
            ForecaRequestFactory(RadarTileLoader(CyteNexClient(baseUrl)))
        )
        this.controller = controller
        controller.capabilitiesSignal.add { showTimeLine(controller.timeMomentsList) }
        // Play sends -1 while no frame is current: the time line stays as it is.
        controller.frameSignal.add { if (it != -1) timeControlBar.timeLineSeekBar.setProgress(it ?: 0) }
        controller.showOverlays()
    }

    /**
     * The frames on the time line, evenly along it, the live one selected.
     */
    private fun showTimeLine(moments: List<TimeMoment>) {
        val bar = timeControlBar.timeLineSeekBar
        // Until the capabilities are applied there is no live frame to select.
        if (moments.none { it.isNow }) {
            bar.setState(TimeLineSeekBar.ViewState.LOADING)
            cellsMoments = null
            return
        }
        timeControlBar.playButton.enableButton()
        val last = (moments.size - 1).coerceAtLeast(1)
        bar.setValues(moments.mapIndexed { i, m ->
            LabeledValue(TimeLineSeekBar.formatTime(m.millis), m.isNow, m.millis, i.toFloat() / last)
        })
        val location = location
        if (location == null) {
            bar.setState(TimeLineSeekBar.ViewState.LOADED)
            return
        }
        // The controller dispatches its capabilities again after tile loads: the cells are asked
        // for once for the moments shown, and again only when these change.
        if (moments == cellsMoments) return
        cellsMoments = moments.toList()
        myWeatherCellsController.location = location
        myWeatherCellsController.forecastEntries = moments
        // reset() removes every observer of the state, so the time line observes it after that.
        myWeatherCellsController.reset()
        myWeatherCellsController.getState().observe { status ->
            when (status) {
                RequestStatus.SUCCESS -> {
                    bar.weatherCellsBar.setWeatherCells(myWeatherCellsController.getCells())
                    bar.setState(TimeLineSeekBar.ViewState.LOADED)
                }
                RequestStatus.ERROR -> bar.setState(TimeLineSeekBar.ViewState.ERROR_LOADING_WEATHER)
                else -> bar.setState(TimeLineSeekBar.ViewState.LOADING_WEATHER)
            }
        }
        myWeatherCellsController.loadWeather()
    }

    private val timeControlBar: RadarTimeControlBar
        get() = requireView().findViewById(R.id.time_control_bar)

    override fun onDestroyView() {
        controller?.dispose()
        controller = null
        myWeatherCellsController.reset()
        location?.dispose()
        location = null
        map = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_LOCATION_ID = "locationId"
        private const val INITIAL_ZOOM = 6

        private val EUROPE = setOf(
            "at", "be", "bg", "ch", "cy", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "gr", "hr", "hu",
            "ie", "is", "it", "lt", "lu", "lv", "mt", "nl", "no", "pl", "pt", "ro", "se", "si", "sk"
        )

        /**
         * The radar region of a country (ISO code).
         */
        fun regionOf(countryCode: String?): MapRegion = when (countryCode) {
            "us" -> MapRegion.UNITED_STATES
            "ca" -> MapRegion.CANADA
            "jp" -> MapRegion.JAPAN
            "au" -> MapRegion.AUSTRALIA
            in EUROPE -> MapRegion.EU
            else -> MapRegion.OTHER
        }

        fun create(locationId: String?): RadarFragment = RadarFragment().apply {
            arguments = Bundle().apply { putString(ARG_LOCATION_ID, locationId) }
        }
    }
}
