/*
 * Shows weather for the station chosen on the stations map, using a StationsMapViewModel that is
 * scoped to the host activity and shared with it. The fragment subscribes to the weather live data
 * when its view is created and unsubscribes when the view is destroyed. It asks for weather in
 * onStart and cancels the download in onStop. Each state update hides the text and icon, shows
 * progress while loading, and then binds the data if there is any.
 */
package app.station.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.activity.BaseFragment
import log.Logger
import yo.app.R
import app.state3.Resource
import ui.ViewUtils
import weather.settings.StationsMapViewModel
import weather.settings.WeatherItem
import widget.icon.WidgetIconHelper

class StationWeatherFragment : BaseFragment() {
    private lateinit var viewModel: StationsMapViewModel
    private lateinit var rootView: ViewGroup
    /**
     * checkNotNull throws IllegalStateException if the live data emits null.
     */
    private val stateObserver: (Resource<WeatherItem>?) -> Unit = { state ->
        applyState(checkNotNull(state))
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.info("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(R.layout.fragment_station_weather, container, false) as ViewGroup
        val activity = requireActivity()
        viewModel = ViewModelProviders.of(activity).get(StationsMapViewModel::class.java)
        // The observer is registered without a lifecycle owner, so onDestroyView has to remove it
        // by hand.
        viewModel.getWeatherLiveData().observe(stateObserver)
        return rootView
    }

    override fun onDestroyView() {
        Logger.info("StationWeatherFragment", "onDestroyView")
        viewModel.getWeatherLiveData().removeObserver(stateObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.requestWeather()
    }

    override fun onStop() {
        viewModel.cancelWeatherDownload()
        super.onStop()
    }

    /**
     * These getters look up the view on each access, so they work only while rootView holds the
     * inflated layout.
     */
    private val progressView: View
        get() = rootView.findViewById<View>(R.id.progress)
    private val textView: TextView
        get() = rootView.findViewById<View>(R.id.text) as TextView
    private val iconView: ImageView
        get() = rootView.findViewById<View>(R.id.icon) as ImageView

    private fun applyState(state: Resource<WeatherItem>) {
        // The text and icon are hidden first, so a state with no data leaves only the progress
        // indicator, or nothing at all.
        ViewUtils.setVisible(progressView, state.isLoading)
        ViewUtils.setVisible(textView, false)
        ViewUtils.setVisible(iconView, false)

        val station = state.data
        if (station != null) {
            bindStation(station)
        }
    }

    private fun bindStation(station: WeatherItem) {
        val hasText = !(station.text.isNullOrEmpty())
        ViewUtils.setVisible(textView, hasText)
        if (hasText) {
            textView.text = station.text
        }

        ViewUtils.setVisible(iconView, true)
        // The final drawable id is the helper's base iconRes plus the station's iconRes offset.
        val set = WidgetIconHelper.instance.iconRes
        val imageRes = set + station.iconRes
        iconView.setImageResource(imageRes)
    }
}
