/*
 * Screen listing forecast weather providers. ForecastSettingsViewModel supplies the items, the
 * title and the confirmation prompts, and the activity renders them in a RecyclerView. Picking an
 * item is passed to the view model. Back navigation first asks the view model whether to confirm;
 * the dialog's Yes and No buttons choose between resetAndApply and applyWithoutReset, and
 * onApplied closes the activity.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.state3.AlertInfo
import app.activity.HostActivity
import app.util2.PropertyBag
import providers.ProviderAdapter
import yo.app.R
import weather.settings.ForecastSettingsViewModel
import i18n.Strings
import app.util4.toMap
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : HostActivity<Fragment>(
  YoModel.buildAsyncAccess()
) {
  private lateinit var viewModel: ForecastSettingsViewModel
  private lateinit var recyclerView: RecyclerView

  override fun onHostCreate(savedInstanceState: Bundle?) {
    setContentView(R.layout.activity_forecast_weather_settings)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }

    val actionBar = supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)

    // The view model is scoped to this activity and survives configuration changes, so its
    // callbacks are reassigned here on each creation to reach the current instance.
    viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel::class.java)
    viewModel.onConfirmDialog = { state -> showState(state) }
    viewModel.onApplied = {
      finish()
    }
    // Balanced by the removal in onPreDestroy; otherwise the view model would keep this activity
    // reachable through titleListener.
    viewModel.titleEvent.add(titleListener)
    // Intent extras are wrapped in a PropertyBag; without extras null is passed.
    viewModel.applyArguments(intent.extras?.let { PropertyBag(it.toMap()) })

    recyclerView = findViewById(R.id.list)
    recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val adapter = ProviderAdapter()
    recyclerView.adapter = adapter
    adapter.setItems(viewModel.items)
    // The adapter reports a position, which indexes the same items list that was given to
    // setItems.
    adapter.onItemClick = {
      viewModel.onItemSelected2(viewModel.items[it])
    }
  }

  override fun onPreDestroy() {
    viewModel.titleEvent.remove(titleListener)
  }

  private fun showState(state: AlertInfo) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(state.message)
    builder.setPositiveButton(Strings.localize("Yes")) { _, _ -> viewModel.resetAndApply() }
    builder.setNegativeButton(Strings.localize("No")) {_,_ -> viewModel.applyWithoutReset() }
    val dialog = builder.create()
    dialog.show()
  }

  /**
   * Held as a single instance so the same reference can later be removed from titleEvent.
   */
  private val titleListener: (String) -> Unit = {
    title = it
  }

  /**
   * The toolbar's navigation click also lands here. When confirmChanges returns true, the press is
   * consumed and the dialog decides; otherwise normal back handling runs.
   */
  override fun onBackPressed() {
    if (viewModel.confirmChanges()) return

    super.onBackPressed()
  }
}
