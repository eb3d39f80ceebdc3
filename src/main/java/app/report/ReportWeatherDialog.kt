/*
 * Shows a dialog where the user reports the current weather by picking one of six items and
 * choosing how long the report should be kept (15 minutes, 30 minutes or 1 hour). Picking an item
 * immediately applies it to WeatherManager.userWeather. Picking the same item again clears it and
 * cancels any queued report. The send button builds a WeatherRequest2 from the selection, the
 * interval and either the geolocation or the home location, and enqueues it with
 * ReportWeatherWorker. The view tree lives inside a FrameLayout that is rebuilt by setupView, so
 * selection and interval are kept in fields rather than in the views.
 */
package app.report

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.activity.BaseDialogFragment
import app.core2.Analytics
import i18n.Strings.localize
import log.Logger
import app.time.DateTimeUtil
import app.weather2.WeatherRequest2
import app.weatheritem.WeatherItem
import app.weatheritem.WeatherItemAdapter
import astro.riseset.SolarTracker
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

private const val TAG = "ReportWeatherDialogFragment"

class ReportWeatherDialog : BaseDialogFragment() {
    var onDismissListener: DialogInterface.OnDismissListener? = null
    private lateinit var rootView: ViewGroup
    private var orientation = 0
    /**
     * Reused for every isNearLocation call; its time is set before each position lookup.
     */
    private val locationFilter = SolarTracker()
    /**
     * The list order defines the indices stored in selectedIndex, so reordering changes which item
     * a saved index points to.
     */
    private val weatherItems: List<WeatherItem>
    private val intervalLabels: Array<String>
    /**
     * Parallel to intervalLabels: 900000, 1800000 and 3600000 ms match the 15 m, 30 m and 1 h
     * labels at the same index.
     */
    private val intervalMs: Array<Long>
    private var intervalIndex = 0
    /**
     * -1 means no item is selected; otherwise an index into weatherItems.
     */
    private var selectedIndex = -1
    /**
     * True only when selectWeatherItem moved the selection to a different index; resetSelection
     * sets it back to false.
     */
    private var selectionChanged = false
    /**
     * Filled from WeatherManager.userWeather when the dialog is created.
     */
    private val userWeatherContent = UserWeather()
    /**
     * Becomes true only after a report has been enqueued by sendReport.
     */
    var sent: Boolean = false

    /**
     * Create weather items
     */
    init {
        // Only the thunderstorm item gets an explicit large icon; the others use WeatherItem's
        // own.
        val thunderstormWeatherItem = WeatherItem("thunderstorm")
        thunderstormWeatherItem.setIcon(R.drawable.weather_icons_large_15)
        weatherItems = listOf(
            WeatherItem("rain"),
            WeatherItem("overcast"),
            WeatherItem("partlyCloudy"),
            WeatherItem("clear"),
            thunderstormWeatherItem,
            WeatherItem("snow")
        )

        intervalLabels = arrayOf<String>("15 ${localize("m")}", "30 ${localize("m")}", "1 ${localize("h")}")
        intervalMs = arrayOf<Long>(900000L, 1800000L, 3600000L)
    }

    /**
     * Acts as a toggle: clicking a different item selects and applies it, while clicking the
     * already selected item undoes the selection.
     */
    private fun onWeatherItemClicked(item: WeatherItem) {
        val index = weatherItems.indexOf(item)
        val selected = index != selectedIndex
        Logger.i(TAG, "onWeatherItemClick: $index, selected=$selected")
        if (selected) {
            selectWeatherItem(item)
            applyWeatherSelection()
        } else {
            // Deselecting also clears the shared user weather, so the app stops showing the
            // reported value.
            resetSelection()
            WeatherManager.userWeather.clear()
            // cancel the report request
            val context = requireContext()
            ReportWeatherWorker.cancel(context)
        }
    }

    private fun resetSelection() {
        resetDescription()
        for (i in weatherItems) {
            i.selected = false
        }
        val adapter = recyclerView.adapter
        adapter?.notifyDataSetChanged()
        // Also disables sending, because sendReport requires selectedIndex >= 0.
        selectionChanged = false
        selectedIndex = -1
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = localize("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    /**
     * selectionChanged is computed before selectedIndex is overwritten, so it compares the new
     * index with the previous one.
     */
    private fun selectWeatherItem(item: WeatherItem) {
        descriptionView?.text = item.label
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val index = weatherItems.indexOf(item)
        selectionChanged = index != selectedIndex
        selectedIndex = index
        Logger.i(TAG, "selectWeatherItem: $selectedIndex")
        for (i in weatherItems) {
            val selected = i === item
            i.selected = selected
            if (selected) {
                sendButton.isEnabled = true
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Runs only from the send button, which is enabled only while an item is selected; the check
     * guards against a -1 index.
     */
    private fun sendReport() {
        Analytics.sendEvent("ugc_weather_send", null)
        val index = selectedIndex
        check(index >= 0) { "Selection must me positive or 0" }
        Logger.i(TAG, "onSend: $index")
        val activity = requireActivity()
        val request = WeatherRequest2()
        request.weather = weatherItems[index].id
        request.holdForMs = getIntervalMs()
        val options = UserWeatherOptions
        // Counts every report the user sends, stored in the shared options.
        options.reportCount = options.reportCount + 1
        request.utcObserved = DateTimeUtil.now()
        // With geolocation, the request carries raw coordinates and no location id; otherwise it
        // uses the resolved home location, its id and its server elevation, with NaN accuracy
        // since no fix exists.
        if (locationManager.isGeoLocationEnabled) {
            val geoLocation = locationManager.geoLocationInfo
            request.lat = geoLocation.latitude
            request.lon = geoLocation.longitude
            request.altitude = geoLocation.altitude
            request.accuracy = geoLocation.accuracy
            request.locationId = null
        } else {
            val homeId = locationManager.resolveHomeId()
            val location = LocationInfoCollection.get(homeId)
            request.lat = location.earthPosition.latitude
            request.lon = location.earthPosition.longitude
            request.altitude = location.serverInfo.elevation
            request.accuracy = Float.NaN
            request.locationId = homeId
        }
        val time = DateTimeUtil.formatDateTime(request.utcObserved)
        Logger.i(
            TAG, "\n" +
                    "gmt=${time}\n" +
                    "lat=${LocationManager.formatEarthCoordinateOrNull(request.lat)}\n" +
                    "lon=${LocationManager.formatEarthCoordinateOrNull(request.lon)}\n" +
                    "altitude=${LocationManager.formatEarthCoordinateOrNull(request.altitude)}\n" +
                    "accuracy=${request.accuracy}\n" +
                    "locationId=${request.locationId}"
        )
        // The worker sends the request in the background, so the dialog can be dismissed right
        // after this call.
        ReportWeatherWorker.enqueue(activity, request)
        sent = true
    }

    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        // Choosing an entry persists the matching duration as keepWeatherMs and refreshes the
        // label; it does not reapply the user weather.
        builder.setSingleChoiceItems(intervalLabels, intervalIndex) { dialog, which ->
            intervalIndex = which
            UserWeatherOptions.keepWeatherMs = intervalMs[which]
            updateIntervalView()
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Re-binds the click listener each time because setupView replaces the views it belongs to.
     */
    private fun updateIntervalView() {
        rootView.findViewById<View>(R.id.keep_weather_section)
            .setOnClickListener { showIntervalDialog() }
        (rootView.findViewById<View>(R.id.keep_weather_label) as TextView).text =
            localize("Keep the weather for")
        (rootView.findViewById<View>(R.id.keep_weather_interval) as TextView).text =
            intervalLabels[intervalIndex]
    }

    /**
     * Builds the whole content inside rootView; rootView must already be assigned, since every
     * view getter reads from it.
     */
    private fun setupView() {
        val activity = requireActivity()
        orientation = activity.resources.configuration.orientation
        // Clears the previous layout so that an orientation change does not stack a second copy.
        rootView?.removeAllViews()
        val themedContext = activity
        val inflater = LayoutInflater.from(themedContext)
        val layout =
            inflater.inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(layout)
        sendButton.isEnabled = false
        sendButton.setText(localize("Send"))
        sendButton.setOnClickListener { v: View? ->
            sendReport()
            dialog?.dismiss()
        }
        rootView.findViewById<TextView>(R.id.title).text = localize("Help YoWindow.")
        resetDescription()
        // Portrait uses 3 columns; landscape puts all 6 items in one row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.setLayoutManager(StaggeredGridLayoutManager(3, RecyclerView.VERTICAL))
        } else {
            recyclerView.setLayoutManager(StaggeredGridLayoutManager(weatherItems.size, RecyclerView.VERTICAL))
        }
        val rv = recyclerView
        val adapter = WeatherItemAdapter(weatherItems)
        adapter.onItemClick = { onWeatherItemClicked(it) }
        rv.adapter = adapter
        // Restores a selection kept across rebuilds or loaded from unexpired user weather,
        // re-highlighting the item and enabling send.
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }
        // indexOf returns -1 when the stored value is not one of intervalMs. That case falls back
        // to the first interval.
        var index = intervalMs.indexOf(UserWeatherOptions.keepWeatherMs)
        if (index == -1) {
            index = 0
        }
        intervalIndex = index
        updateIntervalView()
    }

    /**
     * Does nothing without a selection. Otherwise the item's id is applied with an expiry equal to
     * the chosen interval, for example 1800000 ms for 30 m.
     */
    private fun applyWeatherSelection() {
        val index = selectedIndex
        if (index == -1) return
        val userWeather = WeatherManager.userWeather
        val weatherItem = weatherItems[index]
        val expirationAgeMs = getIntervalMs()
        userWeather.expirationAgeMs = expirationAgeMs
        userWeather.selectWeatherId(weatherItem.id)
        userWeather.apply()
    }

    private val homeLocationInfo: LocationInfo
        get() = LocationInfoCollection.get(locationManager.resolveHomeId())

    private fun getIntervalMs(): Long {
        return intervalMs[intervalIndex]
    }


    /**
     * Returns true when the elevation that SolarTracker computes for the location at the given
     * moment is below zero.
     */
    fun isNearLocation(moment: Long, info: LocationInfo): Boolean {
        locationFilter.setTime(moment)
        val position = locationFilter.horizontalPosition(info.earthPosition)
        return position.elevation < 0
    }

    /**
     * Selection must be restored from unexpired user weather before setupView runs, so that
     * setupView can highlight it.
     */
    override fun onCreateReadyDialog(savedInstanceState: Bundle?): Dialog {
        Analytics.sendEvent("ugc_weather_dialog_open", null)
        for (i in weatherItems) {
            // isHomeLocationNear is evaluated again for each item, each time with the current
            // time.
            i.setNearby(isHomeLocationNear())
        }
        val weather = WeatherManager.userWeather
        if (!weather.isExpired) {
            val id = weather.weatherId
            if (id != null) {
                // An id that matches none of the items leaves the dialog with no selection.
                val item = weatherItems.firstOrNull { it.id == id }
                if (item != null) {
                    selectedIndex = weatherItems.indexOf(item)
                }
            }
        }
        userWeatherContent.setContent(weather)

        val parentActivity = requireActivity()

        val builder = androidx.appcompat.app.AlertDialog.Builder(parentActivity)
        // Assigned before setupView because the lateinit rootView backs every view getter.
        rootView = FrameLayout(parentActivity)
        this.setupView()
        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog = builder.create()

        // Removes dimming so the content behind the dialog stays fully visible.
        dialog.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.i(TAG, "onConfigurationChanged")
        // The views are rebuilt only when the orientation differs from the one recorded in
        // setupView, which switches the grid column count.
        if (orientation != newConfig.orientation) {
            setupView()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Logger.i(TAG, "onDestroy:")
        Handler(Looper.getMainLooper()).post { }
        super.onDestroy()
    }

    override fun onDestroyView() {
        Logger.i(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The external listener is notified after the base dismissal handling.
        onDismissListener?.onDismiss(dialog)
        Logger.i(TAG, "onDismiss")
    }

    fun isHomeLocationNear(): Boolean {
        val info = homeLocationInfo
        val now = DateTimeUtil.now()
        return isNearLocation(now, info)
    }

    /**
     * These getters look the views up on every access, so they always refer to the current layout
     * after a rebuild.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)

}
