/*
 * Hosts a list of weather settings driven by LocationWeatherViewModel. The view model's title and
 * items feed the screen title and the list, list taps are passed back to the view model by
 * position, and the view model asks the activity to open current or forecast weather screens
 * through onActivityOpen. When such a screen returns, the view model is refreshed so the list
 * shows the updated data.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import adapters.PropertyAdapter
import app.core.AppHost
import app.activity.HostActivity
import app.display.formatStationLabel
import app.intents.WeatherIntents
import properties.PropertyItem
import app.state3.ResultSnapshot
import weather.settings.LocationWeatherViewModel
import weather.settings.PropertyState
import yo.app.R

class LocationWeatherSettingsActivity : HostActivity<Fragment>(AppHost.getInstance().taskRunner) {
  private lateinit var viewModel: LocationWeatherViewModel
  private lateinit var adapter: PropertyAdapter

  private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
    viewModel.openItem(position)
  }

  private val listView: ListView
    get() = findViewById(R.id.list)


  private fun startAction(snapshot: ResultSnapshot) {
    // Code 1 opens current weather and code 2 the forecast, and the same code is reused as the
    // request code; any other code throws.
    val intent = when (snapshot.code) {
      1 -> WeatherIntents.currentWeatherIntent(snapshot.bundle)
      2 -> WeatherIntents.forecastWeatherIntent(snapshot.bundle)
      else -> throw IllegalArgumentException("Unexpected code ${snapshot.code}")
    }
    startActivityForResult(intent, snapshot.code)
  }

  /**
   * Builds a new adapter on every items update; the item with id 0 shows the formatted station
   * label when the view model has station info, and every other item keeps its own label.
   */
  private fun bindItems(list: List<PropertyState>) {
    adapter = PropertyAdapter(
      this, R.layout.property_view_item,
      list.map {
        val result = PropertyItem(
          it.id.toString(), it.value.toString()
        )
        result.label = if (it.id == 0) {
          if (viewModel.stationInfo != null)
            formatStationLabel(checkNotNull(viewModel.stationInfo))
          else
            it.label
        } else it.label
        result
      }
    )
    listView.adapter = adapter
    listView.onItemClickListener = itemClickListener
  }

  override fun onHostCreate(savedInstanceState: Bundle?) {
    setContentView(R.layout.location_weather_settings_activity)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { onBackPressed() }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Here we use a view model to store the state of the activity.
    viewModel = ViewModelProviders.of(this).get(LocationWeatherViewModel::class.java)

    viewModel.title.observe { title = it }
    viewModel.items.observe { bindItems(checkNotNull(it)) }
    viewModel.onActivityOpen = { startAction(it) }
    viewModel.onLocationChanged()
  }

  override fun onPreDestroy() {
    // Releases the view model before the base class runs its own teardown.
    viewModel.release()
    super.onPreDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    // Until the async setup is ready the result is dropped, including the call to super.
    if (!isAsyncReady()) return

    // Show the current data
    viewModel.refresh()
    super.onActivityResult(requestCode, resultCode, intent)
  }
}
