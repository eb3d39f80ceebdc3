package app.state

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.event.LiveValue
import app.event.Signal
import app.location.args.LocationSettings
import app.permission.ActivityPermissionChecker
import app.state3.ResultSnapshot
import app.util4.DeviceUtils
import core.AppHolder
import i18n.Strings
import locationview.LocationViewEvent
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import java.util.Collections

/**
 * Presenter of the location search screen: the typed text is looked up through the registered
 * location suggestion provider, off the main thread, and the view is driven through the signals.
 */
class SearchContract {
    enum class SearchState {
        STATE_NOT_SET, STATE_DEFAULT, STATE_PROGRESS, STATE_ERROR, STATE_NO_RESULTS, STATE_HOME_SEARCH,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    var isMarshmallowOrLater = false
    var isAndroid11OrLater = false
    var isInitialHomeSearch = false
    var isPickerMode = false

    val listItems = LiveValue<List<LocationListItem>>(ArrayList())
    val stateSignal = LiveValue(SearchState.STATE_DEFAULT)
    val keyboardVisibleSignal = Signal<Boolean>()
    val insertIndex = Signal<Int>()
    val scrollToSignal = Signal<Int>()
    val removeIndex = Signal<Int>()
    val moveIndex = Signal<List<Int>>()
    val swapIndex = Signal<List<Int>>()
    val searchText = Signal<String>()
    val suggestions = Signal<List<LocationListItem>>()
    val errorSignal = Signal<String>()
    val hintSignal = Signal<String>()
    val clearSignal = Signal<Any>()
    val showKeyboardSignal = Signal<Any>()
    val hideKeyboardSignal = Signal<Any>()
    val searchEvent = Signal<ResultSnapshot>()
    val permissionSignal = Signal<Any>()
    val textSignal = Signal<String>()
    val itemPairSignal = EventSignal<Any>()

    private val locationEvent = EventSignal<LocationViewEvent>()
    private val pickedLocation = EventSignal<LocationListItem>()
    private var permissionChecker: ActivityPermissionChecker? = null
    private var undoHandler: ((Int, LocationListItem) -> Unit)? = null
    private var keyboardVisible = false
    private var text = ""
    private var request = 0
    private val handler = Handler(Looper.getMainLooper())

    fun getLocationEvent(): EventSignal<LocationViewEvent> = locationEvent

    fun getPickedLocation(): EventSignal<LocationListItem> = pickedLocation

    fun setPermissionChecker(checker: ActivityPermissionChecker) {
        permissionChecker = checker
    }

    fun setUndoHandler(handler: (Int, LocationListItem) -> Unit) {
        undoHandler = handler
    }

    fun setKeyboardVisible(visible: Boolean) {
        keyboardVisible = visible
        keyboardVisibleSignal.dispatch(visible)
    }

    fun restoreState(state: Map<String, Any?>) {
        text = state["text"] as? String ?: ""
    }

    fun saveState(state: MutableMap<String, Any>) {
        state["text"] = text
    }

    fun initialize() {
        if (isInitialHomeSearch) {
            stateSignal.value = SearchState.STATE_HOME_SEARCH
        } else {
            showLocations()
        }
        if (text.isNotEmpty()) {
            textSignal.dispatch(text)
        }
    }

    fun onResume() {}

    fun onTextChanged(value: String) {
        text = value
        search()
    }

    fun onRetry() = search()

    /**
     * Texts of two characters or less give no results from the provider, so they are not sent;
     * with no text the user's places are listed.
     */
    private fun search() {
        val query = text.trim()
        val id = ++request
        if (query.length < 3) {
            stateSignal.value = SearchState.STATE_DEFAULT
            if (query.isEmpty()) showLocations() else listItems.value = ArrayList()
            return
        }
        stateSignal.value = SearchState.STATE_PROGRESS
        val resolver = AppHolder.getInstance().getContext().contentResolver
        val uri = Uri.parse("content://yo.app.location.globalsuggestions/search_suggest_query/" + Uri.encode(query))
        Thread {
            val items = ArrayList<LocationListItem>()
            var error: String? = null
            try {
                val cursor = resolver.query(uri, null, null, null, null)
                if (cursor == null) {
                    error = Strings.localize("Error")
                } else {
                    cursor.use {
                        while (it.moveToNext()) {
                            val data = it.getString(3)
                            // A row whose intent data is "error" carries a message, not a place.
                            if (data == "error") {
                                error = it.getString(1)
                            } else {
                                items.add(LocationListItem(LocationId.normalizeId(it.getString(0)), it.getString(1), it.getString(2)))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                error = e.message ?: Strings.localize("Error")
            }
            handler.post { if (id == request) showResult(items, error) }
        }.start()
    }

    /** Home first, then the recent places in the location manager's order (home is not repeated). */
    private fun showLocations() {
        val locationManager = YoModel.locationManager
        val homeId = locationManager.resolveHomeId()
        val items = arrayListOf(LocationListItem(homeId, LocationInfoCollection.getOrNull(homeId)?.getName() ?: homeId, Strings.localize("Home"), true))
        for (id in locationManager.recentLocations) {
            if (id != homeId) items.add(LocationListItem(id, LocationInfoCollection.getOrNull(id)?.getName() ?: id))
        }
        listItems.value = items
    }

    private fun showResult(items: List<LocationListItem>, error: String?) {
        if (items.isEmpty() && error != null) {
            stateSignal.value = SearchState.STATE_ERROR
            errorSignal.dispatch(error)
            return
        }
        if (items.isEmpty()) {
            stateSignal.value = SearchState.STATE_NO_RESULTS
            searchText.dispatch(Strings.format("Nothing was found for \"{0}\"", text))
            return
        }
        stateSignal.value = SearchState.STATE_DEFAULT
        listItems.value = items
    }

    /** A found place is handed on once its info is loaded, as the screens that take it read the info. */
    fun onItemSelected(item: LocationListItem) {
        withInfo(item) { pickedLocation.dispatch(item) }
    }

    private fun withInfo(item: LocationListItem, action: () -> Unit) {
        val id = item.getLocationId()
        if (item.isHome || id == null || LocationInfoCollection.getOrNull(id) != null) {
            action()
            return
        }
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id))
        task.manual = true
        task.onFinishSignal.addOnceFunction {
            if (task.error != null || task.isCancelled) {
                stateSignal.value = SearchState.STATE_ERROR
                errorSignal.dispatch(Strings.localize("Error"))
            } else {
                action()
            }
        }
        task.start()
    }

    /** The current location is returned as the home location. */
    fun onUseLocation() {
        pickedLocation.dispatch(LocationListItem(YoModel.locationManager.resolveHomeId(), Strings.localize("Home"), "", true))
    }

    fun onVoiceClick() {
        locationEvent.dispatch(LocationViewEvent(13))
    }

    fun onClearRequested() {
        text = ""
        request++
        stateSignal.value = SearchState.STATE_DEFAULT
        showLocations()
    }

    fun onOutsideTouch() {
        hideKeyboardSignal.dispatch(null)
    }

    /** Back first clears a search, which lists the places again; with no text it is left to the screen. */
    fun onBackPressed(): Boolean {
        if (text.isBlank()) return false
        clearSignal.dispatch(null)
        return true
    }

    fun openAppSettings() {
        val context = AppHolder.getInstance().getContext()
        context.startActivity(DeviceUtils.getAppDetailsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The row's action: its location's properties open once its info is loaded. */
    fun onItemPair(item: LocationListItem) {
        withInfo(item) { itemPairSignal.dispatch(item) }
    }

    /** What the properties screen changed: a renamed location shows its new name in the list. */
    fun onLocationPropertiesResult(settings: LocationSettings) {
        if (!settings.locationRenamed) return
        val info = LocationInfoCollection.getOrNull(settings.locationId) ?: return
        listItems.value = listItems.value.map {
            if (it.getLocationId() == info.id) LocationListItem(it.getLocationId(), info.getName() ?: it.name, it.region, it.isHome) else it
        }
    }

    fun onItemHover(item: Any) {}

    fun onItemRemove(item: Any) = onItemSwipe(listItems.value.indexOf(item))

    /**
     * A recent place dragged over others: it moves one row at a time, each step swapped in the
     * recents too, so their new order is kept. Home and found places stay where they are.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        val items = listItems.value as MutableList<LocationListItem>
        if (text.isNotBlank() || items[fromPosition].isHome || items[toPosition].isHome) return
        val step = if (toPosition > fromPosition) 1 else -1
        var i = fromPosition
        while (i != toPosition) {
            YoModel.locationManager.swapRecents(checkNotNull(items[i].getLocationId()), checkNotNull(items[i + step].getLocationId()))
            Collections.swap(items, i, i + step)
            swapIndex.dispatch(listOf(i, i + step))
            i += step
        }
        YoModel.locationManager.apply()
    }

    /**
     * A swiped recent place leaves the recents, with an Undo; home and found places come back
     * into the list.
     */
    fun onItemSwipe(position: Int) {
        val items = listItems.value as MutableList<LocationListItem>
        val item = items.getOrNull(position) ?: return
        if (text.isNotBlank() || item.isHome) {
            listItems.value = items
            return
        }
        items.removeAt(position)
        YoModel.locationManager.removeRecent(checkNotNull(item.getLocationId()))
        YoModel.locationManager.apply()
        undoHandler?.invoke(position, item)
    }

    /** Undo puts the place back in its row, and in the recents after the places above it. */
    fun onUndo(position: Int, item: LocationListItem) {
        val items = listItems.value as MutableList<LocationListItem>
        val locationManager = YoModel.locationManager
        locationManager.addRecent(items.take(position).count { !it.isHome }, checkNotNull(item.getLocationId()))
        locationManager.requestDelta().recents = true
        locationManager.apply()
        items.add(position, item)
        insertIndex.dispatch(position)
        scrollToSignal.dispatch(position)
    }

    fun onViewDestroyed() {}

    fun dispose() {
        request++
        listItems.removeObservers()
        stateSignal.removeObservers()
    }
}
