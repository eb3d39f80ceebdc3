/*
 * Hosts the screen for picking the current weather provider and station, with a list built from a
 * CurrentWeatherSettingsViewModel. onHostCreate wires view model callbacks to dialogs, navigation
 * and scrolling, and wires StationAdapter callbacks that turn flat list positions back into view
 * model items. refreshList rebuilds the whole adapter list from view model state; it runs once at
 * creation and again each time stations finish loading. The adapter must be installed on the
 * RecyclerView before initialize runs, because itemAdapter reads it from the view at call time.
 * Map screen results flow back through onActivityResult into the view model.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import af.attach
import weather.settings.CurrentWeatherSettingsViewModel
import weather.settings.ErrorItem
import weather.settings.ItemType
import weather.settings.ProviderItem
import weather.settings.ProviderItem2 as ProviderOptionItem
import weather.settings.StationItem
import app.activity.BaseFragment
import app.activity.HostActivity
import app.core2.CrashReporter
import app.util2.PropertyBag
import app.util2.MiscHelper.flushCache
import app.display.openUri
import app.state3.AlertInfo
import app.state3.RequestStatus
import app.state3.ResultBuilder
import app.state3.ResultSnapshot
import i18n.Strings
import app.util4.toBundle
import app.util4.toMap
import app.providers.DialogHelper
import app.providers.StationAdapter
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : HostActivity<BaseFragment>(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Last seen license state; onStart compares it with the current one to decide whether rows
     * need redrawing.
     */
    private var unlimited = false
    /**
     * Kept in a field so that onPreDestroy can remove this same listener instance.
     */
    private val titleListener = { title: String -> setTitle(title) }

    override fun onHostCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.current_weather_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> onBackPressed() }

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        unlimited = YoModel.licenseManager.isUnlimited
        viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.getTitleEvent().addListener(titleListener)
        // itemAdapter is resolved from the RecyclerView when the callback fires, so this only
        // works once the adapter set below is in place.
        viewModel.setOnItemChanged { item: ProviderItem -> itemAdapter.notifyStationChanged(item) }

        viewModel.setOnDialogRequest { s1: AlertInfo -> handleLoadState(s1) }

        viewModel.setOnMessage { message: String -> showMessageDialog(message) }

        viewModel.setOnLinkOpen { link: String ->  openUri(Uri.parse(link)) }

        viewModel.setOnNavigate {  s: ResultSnapshot -> handleAction(s) }

        viewModel.setOnStationSelected { s: ProviderItem -> scrollToItem(s) }

        viewModel.setOnLockedStation { DialogHelper.showUnlockDialog(this@CurrentWeatherSettingsActivity) }

        viewModel.setOnStationDialogRequest { dv -> DialogHelper.showWarningDialog(this@CurrentWeatherSettingsActivity, dv.text) { dv.primaryAction?.invoke() }  }

        viewModel.setOnSettingsChanged { this@CurrentWeatherSettingsActivity.finish() }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        val adapter = StationAdapter()
        // Positions are counted from the header item that precedes each section
        adapter.onStationSelected = { position: Int ->
            val viewModel = viewModel
            val serviceHeaderPosition = adapter.indexOfStation(checkNotNull(viewModel.getServiceItem()))
            val localIdx = position - (serviceHeaderPosition + 1)
            if (localIdx < viewModel.getProviderItems().size) {
                // Example: service header at 0 with two providers gives positions 1 and 2 as
                // localIdx 0 and 1; position 3 falls through to the station section. The cast
                // assumes every provider item is a ProviderOptionItem.
                viewModel.onProviderSelected(viewModel.getProviderItems()[localIdx] as ProviderOptionItem)
            } else {
                val mapHeaderPosition = adapter.indexOfStation(checkNotNull(viewModel.getMapItem()))
                val localIdx = position - (mapHeaderPosition + 1)
                if (localIdx < viewModel.getStationItems().size) {
                    viewModel.onStationChosen(viewModel.getStationItems()[localIdx])
                }
            }
        }
        // Radio positions are made relative to the map header. Example: header at 4 and
        // globalPosition 6 give position 1, the second station. A missing header is only reported,
        // while a negative or too large position throws, the latter after recording sizes for
        // diagnosis.
        adapter.onStationRadioClick = onStationClick@{ globalPosition: Int ->
            val viewModel = viewModel
            val stationHeaderPosition = adapter.indexOfStation(checkNotNull(viewModel.getMapItem()))
            if (stationHeaderPosition == -1) {
                CrashReporter.recordException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
                return@onStationClick
            }
            val position = globalPosition - (stationHeaderPosition + 1)
            if (position < 0) {
                throw IllegalStateException("Unexpected stationPosition = $position")
            }

            if (position > viewModel.getStationItems().size - 1) {
                val cr = CrashReporter
                cr.setInt("stationItems.size", viewModel.getStationItems().size)
                cr.setInt("stationHeaderPosition", stationHeaderPosition)
                cr.setInt("globalPosition", globalPosition)
                throw IllegalStateException("position > stationItems.size - 1")
            }
            val item = viewModel.getStationItems()[position]
            viewModel.onStationClick(item)
        }
        // Only StationItem rows are passed on to deleteStation; other item kinds are ignored.
        adapter.onStationBound = { item: ProviderItem -> if (item is StationItem) viewModel.deleteStation(item) }
        adapter.onRetryClick = { viewModel.refreshStations() }
        adapter.onLinkClick = { viewModel.onLinkClick() }
        adapter.onProviderClick = { viewModel.onStationMapClick() }
        recyclerView.adapter = adapter
        // Intent extras are converted to a PropertyBag; with no extras the view model gets null.
        viewModel.initialize(intent.extras?.let { PropertyBag(it.toMap()) })

        // The direct refreshList call covers any state initialize already produced before this
        // listener existed.
        viewModel.setOnStationsLoaded { refreshList() }
        refreshList()
    }

    override fun onPreDestroy() {
        viewModel.getTitleEvent().removeListener(titleListener)
        // Empties the adapter list so no rows stay behind once the screen is torn down.
        itemAdapter.stations.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results reach neither the view model nor the base class.
        if (resultCode != Activity.RESULT_OK) return

        val builder = ResultBuilder(requestCode, resultCode)
        builder.attach(intent)
        viewModel.onActivityResult(builder)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // The license model is only read once async access is ready; a changed state redraws every
        // row.
        if (!isAsyncReady()) return
        val unlimited = YoModel.licenseManager.isUnlimited
        if (this.unlimited != unlimited) {
            this.unlimited = unlimited
            itemAdapter.notifyDataSetChanged()
        }
    }

    private fun handleAction(s: ResultSnapshot) {
        // The snapshot code is both the navigation kind and the request code, so the map result
        // returns with 11. Nothing is launched when the snapshot carries no bundle.
        if (s.code == 11) {
            val intent = Intent(this@CurrentWeatherSettingsActivity, StationsMapActivity::class.java)
            val bundle = s.bundle?.values?.let { toBundle(it) }
            if (bundle != null) {
                intent.putExtras(bundle)
                startActivityForResult(intent, s.code)
            }
        }
    }

    private fun scrollToItem(item: ProviderItem) {
        val position = itemAdapter.indexOfStation(item)
        // A negative index means the item is not in the current list.
        if (position < 0) return

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Offset 0 places the item at the top edge of the list.
        layoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun handleLoadState(s1: AlertInfo) {
        // The dialog gets wrappers for the primary and secondary actions plus a third lambda that
        // runs the alert's own optional action.
        DialogHelper.showConsentDialog(this, s1.text, PrimaryActionInvoker(s1), SecondaryActionInvoker(s1), { s1.action?.invoke() })
    }

    private fun showMessageDialog(message: String) {

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes confirms and No declines the provider the view model is currently asking about.
        builder.setPositiveButton(Strings.translate("Yes")) { di, i -> onConfirmDialog(viewModel) }
        builder.setNegativeButton(Strings.translate("No")) { di, i -> onCancelDialog(viewModel) }
        builder.create().show()
    }

    private fun refreshList() {
        flushCache()

        val requestState = viewModel.getStationListState()

        // Order is always the service item, then the providers, then a tail chosen by request
        // state: a loading row, or after an error the stations, the add item and a retry row, or
        // once loaded just the add item when empty, otherwise map header, stations and add item.
        // The map header is only added in that last case, and the click handlers above measure
        // station positions from it.
        val list = itemAdapter.stations
        list.clear()
        list.add(viewModel.getServiceItem())
        list.addAll(viewModel.getProviderItems())
        val stationList = viewModel.getStationItems()
        if (requestState === RequestStatus.PROGRESS) {
            list.add(ProviderItem(ItemType.TYPE_LOADING))
        } else if (requestState === RequestStatus.ERROR) {
            list.addAll(stationList)
            list.add(viewModel.getAddStationItem())
            list.add(ErrorItem(Strings.translate("Retry"), Strings.translate("Error")))
        } else {
            if (viewModel.getStationItems().isEmpty()) {
                list.add(viewModel.getAddStationItem())
            } else {
                list.add(viewModel.getMapItem())
                list.addAll(stationList)
                list.add(viewModel.getAddStationItem())
            }
        }
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * Looked up from the view on each access rather than cached.
     */
    private val itemAdapter: StationAdapter
        get() {
            return recyclerView.adapter as StationAdapter
        }

    /**
     * Resolved through findViewById every time it is read.
     */
    private val recyclerView: RecyclerView
        get() {
            return findViewById<View>(R.id.list) as RecyclerView
        }

    companion object {
        /**
         * Takes the view model as a parameter because companion functions cannot reach the
         * activity's field.
         */
        private fun onConfirmDialog(viewModel: CurrentWeatherSettingsViewModel) {
            viewModel.confirmCurrentProvider()
        }

        private fun onCancelDialog(viewModel: CurrentWeatherSettingsViewModel) {
            viewModel.declineCurrentProvider()
        }
    }
}
