/*
 * Shows and edits one location's properties by wiring a LocationPropertiesViewModel to the views.
 * onViewCreated adds a listener to each view model event and hooks the clicks, and only then calls
 * the view model's onViewCreated, so every state it pushes at start finds its listener. After that
 * the view model drives the screen through events: view states, navigation, permission prompts,
 * dialogs and the final properties. Replies from launched screens and permission prompts go back
 * to the view model, except the landscape pick, which the fragment reads itself.
 */
package app.location.args

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import app.intents.WeatherIntents
import app.permission.ActivityPermissionChecker
import app.permission.ContextPermissionChecker
import app.permission.PermissionUiController
import app.state2.StorageSettings
import app.state3.ResultSnapshot
import app.util4.DeviceUtils
import i18n.Strings
import locationproperties.LocationPropertiesViewModel
import locationproperties.WeatherItem
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The location properties screen: binds [LocationPropertiesViewModel] to its views. The arguments
 * are the launching intent's extras (extra_location_id, extra_is_home); on back the changes go
 * back to the caller as the activity result.
 */
class LocationPropertiesFragment : BaseFragment() {
    /**
     * Set in onCreate, before any view exists. ViewModelProvider keeps the same instance while
     * this fragment is recreated for configuration changes.
     */
    private lateinit var viewModel: LocationPropertiesViewModel
    private val permissionController = PermissionUiController(this)
    /**
     * The title of the next season dialog. selectedTitleEvent sets it before it asks the view
     * model to open the picker, and showSeasonDialog reads it. It stays empty until the first
     * selectedTitleEvent.
     */
    private var seasonDialogTitle = ""

    override val isImmersive: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logTag = "LocationPropertiesFragment"
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        // The permission checker is in place before the view model gets its arguments in
        // onViewCreated, so it can check permissions from the start.
        viewModel.permissions = ActivityPermissionChecker(requireActivity(), StorageSettings.secondaryPolicy)
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.location_properties_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's up arrow takes the same path as the system back button.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        val geoSwitch = view.findViewById<SwitchCompat>(R.id.geo_location_switch)
        val homeButton = view.findViewById<TextView>(R.id.make_home)
        val landscapeName = view.findViewById<TextView>(R.id.landscape_name)
        val seasonCheck = view.findViewById<CheckBox>(R.id.season_check)
        val providers = view.findViewById<ListView>(R.id.providers)
        val resolvedId = view.findViewById<TextView>(R.id.resolved_id)

        viewModel.titleEvent.add(EventListener { toolbar.title = it })
        viewModel.stateEvent.add(EventListener {
            geoSwitch.visibility = if (it.visible) View.VISIBLE else View.GONE
            // The listener is removed while isChecked is set, so a state pushed by the view model
            // does not come back to onUseCurrentLocation as a user toggle. It is attached again
            // afterwards.
            geoSwitch.setOnCheckedChangeListener(null)
            geoSwitch.isChecked = it.checked
            // The second line is the location title. When the title is null it is empty, which
            // leaves "Current Location" followed by a newline.
            geoSwitch.text = Strings.localize("Current Location") + "\n" + (it.title ?: "")
            geoSwitch.setOnCheckedChangeListener { _, checked -> viewModel.onUseCurrentLocation(checked) }
        })
        viewModel.switchStateEvent.add(EventListener {
            // Visibility and enabled state come from separate flags, so the button can be shown
            // but disabled.
            homeButton.visibility = if (it.home) View.VISIBLE else View.GONE
            homeButton.isEnabled = it.enabled
        })
        viewModel.landscapeNameEvent.add(EventListener { landscapeName.text = it })
        viewModel.seasonStateEvent.add(EventListener {
            seasonCheck.visibility = if (it.enabled) View.VISIBLE else View.GONE
            // The same detach and reattach as the geo switch, so that setting isChecked here never
            // reaches onSeasonPickerToggle.
            seasonCheck.setOnCheckedChangeListener(null)
            seasonCheck.isChecked = it.selected
            seasonCheck.text = it.title
            seasonCheck.setOnCheckedChangeListener { _, checked -> viewModel.onSeasonPickerToggle(checked) }
        })
        viewModel.resolvedIdEvent.add(EventListener {
            // A null id hides the row. The text is still set, and becomes empty.
            resolvedId.visibility = if (it == null) View.GONE else View.VISIBLE
            resolvedId.text = it
        })
        // Each list of items replaces the whole adapter.
        viewModel.providerItemsEvent.add(EventListener { bindProviders(providers, it) })
        viewModel.navigationEvent.add(EventListener { navigate(it) })
        // Permission ids are mapped to Android permission names. checkNotNull throws
        // IllegalStateException if the request carries no options.
        viewModel.permissionRequestEvent.add(EventListener { request ->
            val names = request.permissions.map { ContextPermissionChecker.permissionName(it) }.toTypedArray()
            permissionController.requestPermissionsWithCallback(REQUEST_PERMISSION, names, checkNotNull(request.options))
        })
        viewModel.messageEvent.add(EventListener { Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show() })
        // Shown when location access is denied. Settings opens the device's location settings, and
        // Cancel only closes the dialog.
        viewModel.geoLocationEvent.add(EventListener {
            AlertDialog.Builder(requireActivity())
                .setMessage(Strings.localize("Location access denied"))
                .setPositiveButton(Strings.localize("Settings")) { _, _ -> DeviceUtils.openLocationSettings(requireActivity()) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        })
        viewModel.renameEvent.add(EventListener { showRenameDialog(it) })
        viewModel.selectedTitleEvent.add(EventListener {
            seasonDialogTitle = it
            // The view model is asked to open the picker only after the title is stored, because
            // showSeasonDialog reads seasonDialogTitle.
            viewModel.onSeasonPickerOpen()
        })
        viewModel.seasonIndexEvent.add(EventListener { showSeasonDialog(it) })

        homeButton.setOnClickListener { viewModel.onMakeHomeClick() }
        view.findViewById<View>(R.id.rename).setOnClickListener { viewModel.onRenameClick() }
        landscapeName.setOnClickListener { viewModel.onLandscapeClick() }
        // The list position goes to the view model unchanged, as an index into the items it sent
        // last.
        providers.setOnItemClickListener { _, _, position, _ -> viewModel.onForecastItemClick(position) }
        // The propertiesEvent listener is added before the view model starts, and it ends the
        // screen through returnResult.
        viewModel.propertiesEvent.add(EventListener { returnResult(it) })

        // Called last, after every listener and click hook is in place.
        viewModel.onViewCreated(WidgetLocationArgs.fromBundle(requireArguments()))
    }

    private fun bindProviders(list: ListView, items: List<WeatherItem>) {
        list.adapter = object : ArrayAdapter<WeatherItem>(requireContext(), R.layout.property_view_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused and only its two texts are replaced.
                val row = convertView ?: layoutInflater.inflate(R.layout.property_view_item, parent, false)
                val item = items[position]
                row.findViewById<TextView>(R.id.title).text = item.title
                row.findViewById<TextView>(R.id.summary).text = item.summary
                return row
            }
        }
    }

    private fun navigate(snapshot: ResultSnapshot) {
        // The snapshot code chooses the target and also serves as the request code, so
        // onActivityResult can tell the replies apart. Any code other than 11 to 14 does nothing.
        when (snapshot.code) {
            // Opens the settings without waiting for a result.
            11 -> DeviceUtils.openLocationSettings(requireActivity())
            12 -> {
                // The organizer returns the chosen landscape under selectedLandscapeId.
                val intent = Intent().setClassName(requireContext(), "yo.host.ui.landscape.LandscapeOrganizerActivity")
                intent.putExtra("openEnabled", false)
                intent.putExtra("extra_landscape_selection_mode", true)
                // The pick is stored for the location whose properties are open, not the selected one.
                intent.putExtra("locationId", viewModel.resolvedLocationId)
                // The request code is 12, which onActivityResult handles itself.
                startActivityForResult(intent, 12)
            }
            // WeatherIntents builds the intent from the snapshot's bundle. The reply reaches the
            // view model with only its code.
            13 -> startActivityForResult(WeatherIntents.currentWeatherIntent(snapshot.bundle), 13)
            14 -> startActivityForResult(WeatherIntents.forecastWeatherIntent(snapshot.bundle), 14)
        }
    }

    private fun showRenameDialog(name: String) {
        val edit = EditText(requireContext())
        edit.setText(name)
        AlertDialog.Builder(requireActivity())
            .setTitle(Strings.localize("Rename"))
            .setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.onNameChanged(edit.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSeasonDialog(index: Int) {
        // Names follow SeasonMap.SEASONS order, so both the preselected index and the reported
        // which count in that order. When a season has no entry in SEASON_NAMES, its id itself is
        // localized.
        val names = SeasonMap.SEASONS.map { Strings.localize(SeasonMap.SEASON_NAMES[it] ?: it) }.toTypedArray()
        AlertDialog.Builder(requireActivity())
            .setTitle(seasonDialogTitle)
            .setSingleChoiceItems(names, index) { dialog, which ->
                viewModel.onSeasonSelected(which)
                // A single-choice dialog does not close on its own when an item is picked.
                dialog.dismiss()
            }
            .show()
    }

    private fun returnResult(settings: LocationSettings) {
        val data = Intent()
        // The extra keys are the ones the caller reads: the location id and the two
        // LocationSettings flags.
        data.putExtra("extra_location_id", settings.locationId)
        data.putExtra("exta_location_changed", settings.hasChanges)
        data.putExtra("extra_location_renamed", settings.nameChanged)
        requireActivity().setResult(Activity.RESULT_OK, data)
        // The activity finishes right after the result is set, so the caller gets it at once.
        requireActivity().finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For the landscape picker, only an OK reply with a selectedLandscapeId reaches the view
        // model. The early return keeps code 12 away from viewModel.onActivityResult.
        if (requestCode == 12) {
            val landscapeId = data?.getStringExtra("selectedLandscapeId")
            if (resultCode == Activity.RESULT_OK && landscapeId != null) viewModel.onLandscapeSelected(landscapeId)
            return
        }
        // Every other request code goes to the view model with only the code. Both resultCode and
        // data are dropped.
        viewModel.onActivityResult(requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every result is forwarded to the controller that issued the request.
        permissionController.onPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed(): Boolean {
        // Always returns true. The screen closes only when propertiesEvent reaches returnResult.
        viewModel.onBackPressed()
        return true
    }

    override fun onDestroyView() {
        // The view model is told before super, while the views still exist.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    companion object {
        /**
         * The request code for permission prompts. It is kept apart from the codes 11 to 14 that
         * navigate uses.
         */
        private const val REQUEST_PERMISSION = 1
    }
}
