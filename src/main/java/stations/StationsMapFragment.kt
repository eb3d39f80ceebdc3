/*
 * Shows the stations in the shared view model's list as map markers and turns marker and map taps
 * into view-model calls; the view model reports back through the callbacks set in onViewCreated.
 * The station list can arrive before or after the map is ready: the live-data observer draws
 * markers once the map exists, and onMapReady either draws the list already held or asks for it.
 * Each selection gets a new weather child fragment. Choosing a station finishes the activity with
 * its values.
 */
package stations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import app.geo.GeoPoint
import app.providers.DialogHelper
import app.state3.Resource
import app.station.weather.StationWeatherFragment
import app.util2.PropertyBag
import app.util4.toBundle
import app.util4.toMap
import mapapi.MarkerOptions2
import weather.settings.StationItem
import weather.settings.StationsMapViewModel
import yo.app.R
import yo.host.map.YoGoogleMap

/**
 * The weather stations around a location on a map: a tap on a station's marker shows its name
 * and, in StationWeatherFragment, its current weather in the panel below; choosing it returns
 * station_id to the caller. The view model is the activity's, which the weather panel shares.
 */
class StationsMapFragment : BaseFragment() {
    private lateinit var viewModel: StationsMapViewModel
    private var map: YoGoogleMap? = null
    /**
     * Marker id to station id, filled as markers are added; a marker tap looks up which station it
     * stands for.
     */
    private val stationIdByMarker = HashMap<String, String>()
    private val stationsObserver: (Resource<List<StationItem>>?) -> Unit = { stations -> showStations(stations) }

    override val isImmersive: Boolean
        get() = false

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.stations_map_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(StationsMapViewModel::class.java)
        // The fragment's arguments (map centre and any others) are handed to the view model as a
        // property bag.
        viewModel.setArgs(PropertyBag(requireArguments().toMap()))
        val panel = view.findViewById<View>(R.id.station_panel)
        viewModel.onStationChanged = { item, selected ->
            panel.visibility = if (selected) View.VISIBLE else View.GONE
            if (selected) showStation(view, item)
            showWeather(selected)
        }
        // The view model belongs to the activity, so a selection survives a recreated view;
        // replaying it here restores the panel and the weather fragment.
        viewModel.getSelectedItem()?.let { viewModel.onStationChanged?.invoke(it, true) }
        // After onDestroyView map is null and the safe call skips the camera move.
        viewModel.onLocationChanged = { map?.moveCamera(it, ZOOM) }
        viewModel.onLicenseRequired = { DialogHelper.showUnlockDialog(requireActivity()) }
        viewModel.onNavigateToRequested = { returnStation(it) }
        viewModel.getStationsLiveData().observe(stationsObserver)
        val map = YoGoogleMap(requireActivity())
        this.map = map
        // Listeners and markers need a ready map, so they are set up only from onMapReady.
        map.onMapReady.addOnce { onMapReady(map) }
        map.createMapAndLoadAsync(R.id.map)
    }

    private fun showStations(stations: Resource<List<StationItem>>?) {
        // Nothing is drawn while the list is missing or loading (null data) or before the map
        // exists.
        val list = stations?.data ?: return
        val map = map ?: return
        for (item in list) {
            val options = MarkerOptions2(GeoPoint(item.latitude, item.longitude))
            options.title = item.name
            options.iconResId = R.drawable.station_marker
            stationIdByMarker[map.addMarkerFromResource(options).id] = item.id
        }
    }

    private fun onMapReady(map: YoGoogleMap) {
        val args = requireArguments()
        // A missing extra_lat or extra_long reads as 0.0.
        map.moveCamera(GeoPoint(args.getDouble("extra_lat"), args.getDouble("extra_long")), ZOOM)
        map.setOnMarkerClickListener { marker ->
            val id = stationIdByMarker[marker.id]
            if (id != null) viewModel.onStationClick(id)
            // True consumes the tap on a station marker; for any other marker the map handles it
            // as usual.
            id != null
        }
        map.setOnMapClickListener { viewModel.resetSelection() }
        val stations = viewModel.getStationsLiveData().value
        // With no list yet, the observer draws the markers when the requested list arrives.
        if (stations?.data == null) viewModel.requestStationList() else showStations(stations)
    }

    private fun showStation(view: View, item: StationItem) {
        view.findViewById<TextView>(R.id.station_name).text = item.name
        view.findViewById<Button>(R.id.station_select).setOnClickListener { viewModel.onStationItemClick(item) }
    }

    /**
     * The selected station's weather panel: a StationWeatherFragment of its own for each selection,
     * which asks for the station's weather on start and cancels it on stop.
     */
    private fun showWeather(selected: Boolean) {
        val fragments = childFragmentManager
        // commitNow applies the removal at once, so the old weather fragment is gone before the
        // new one is added in its place.
        fragments.findFragmentById(R.id.station_weather)?.let { fragments.beginTransaction().remove(it).commitNow() }
        if (selected) fragments.beginTransaction().add(R.id.station_weather, StationWeatherFragment()).commitNow()
    }

    private fun returnStation(result: PropertyBag) {
        val activity = requireActivity()
        // The chosen station's values, station_id among them, go back to the caller as intent
        // extras.
        activity.setResult(Activity.RESULT_OK, Intent().putExtras(toBundle(result.values)))
        activity.finish()
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, since the license can change while the user is away from this
        // screen.
        viewModel.checkLicenseChange()
    }

    override fun onBackPressed(): Boolean = viewModel.dismissSelection()

    override fun onDestroyView() {
        // The activity's view model outlives this view.
        viewModel.getStationsLiveData().removeObserver(stationsObserver)
        map?.dispose()
        map = null
        super.onDestroyView()
    }

    companion object {
        private const val ZOOM = 11
    }
}
