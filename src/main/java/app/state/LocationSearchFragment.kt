/*
 * Runs a location search screen that turns the user's view events into calls on a SearchContract
 * presenter and draws the presenter's output back onto a LocationSearchView. bindView sends view
 * events such as text, clicks, selection, swipe and move to the presenter, and observePresenter
 * sends presenter signals back to the view: list changes, state, keyboard, errors, dialogs and the
 * undo snackbar. onViewCreated binds and observes first, then restores saved state and calls
 * presenter.initialize(), so the first signals the presenter sends already reach the view.
 * Keyboard visibility is kept in UiOptions across screens, and onDestroyView disposes the
 * presenter and clears the view and the reopenEvent listeners.
 */
package app.state

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import app.activity.BaseFragment
import app.core2.CrashReporter
import app.core2.writeLog
import app.display.ViewFadeHelper
import app.location.args.LocationSettings
import log.Logger
import app.permission.ActivityPermissionChecker
import yo.app.R
import app.swipe.SwipeCallback
import i18n.Strings
import platform.Platform
import app.util4.DeviceUtils
import app.util4.DisplayUtils
import app.util4.IntentUtils
import app.util4.fillBundle
import app.util4.getRequiredString
import app.util4.isSupported
import app.util4.toMap
import app.state2.StorageSettings
import app.state3.ResultSnapshot
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.createListener
import com.google.android.material.snackbar.Snackbar
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView
import java.util.LinkedHashMap

class LocationSearchFragment : BaseFragment() {

    /**
     * Orientation read once in onViewCreated, used only there to decide whether the search view
     * gets the fixed 420 dp width.
     */
    private var initialOrientation = 0

    /**
     * Keyboard visibility seeded from UiOptions when the view is created and then kept current by
     * the view's keyboard observable and by showUndoSnackbar.
     */
    private var keyboardVisible = false
    /**
     * The one undo snackbar on screen, or null; showUndoSnackbar and onStop dismiss it before
     * dropping the reference.
     */
    private var snackbar: Snackbar? = null

    /**
     * Last orientation seen by the touch listener or onConfigurationChanged. It starts at 0, which
     * equals Configuration.ORIENTATION_UNDEFINED, so the first configuration change counts as a
     * change unless a touch has set it first.
     */
    private var orientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var swipeCallback: SwipeCallback? = null

    /**
     * Set in doCreateView; every view getter below goes through it, so reading them before
     * doCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    /**
     * Reused buffer filled with the search view's on-screen bounds on each touch; isEdgeTouch
     * compares against its bottom edge.
     */
    private val visibleRect = Rect()
    private val viewHelper = SearchViewHelper()
    private var presenter: SearchContract = SearchContract()

    /**
     * Dispatched when the device turns to portrait so listeners can reopen the search; all
     * listeners are removed in onDestroyView.
     */
    @JvmField
    val reopenEvent = EventSignal<Any>()

    /**
     * Looked up on each access through rootView instead of being cached.
     */
    private val searchView: LocationSearchView
        get() = rootView.findViewById(R.id.search_view_root)

    private val suggestionsSection: View
        get() = rootView.findViewById(R.id.suggestions_section)

    private val locationManager get() = YoModel.locationManager

    /**
     * Layout override taken from the arguments; a missing value reads as 0, which doCreateView
     * treats as "use the default layout".
     */
    private val layoutId: Int
        get() {
            return arguments?.getInt("custom_layout", 0) ?: 0
        }

    private val isGdprEnabled: Boolean
        get() = arguments?.getBoolean("gdpr_enabled") ?: false

    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    /**
     * Runs at construction, before arguments or an activity exist, so only the SDK-level flags are
     * passed to the presenter here.
     */
    init {
        logTag = "LocationSearchFragment"
        presenter.isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        presenter.isAndroid11OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission checker needs the activity, so it is set in onCreate rather than in init;
        // the argument flags are copied to the presenter here too.
        presenter.setPermissionChecker(ActivityPermissionChecker(requireActivity(), StorageSettings.secondaryPolicy))
        Logger.info(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        presenter.isInitialHomeSearch = isInitialHomeSearch
        presenter.isPickerMode = isPickerMode
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.info(logTag, "doCreateView")
        val id = layoutId
        // Example: newPickerInstance stores location_picker_fragment, a positive id, so that
        // layout is inflated; newInstance stores none, getInt returns 0 and
        // location_search_fragment is used.
        val layoutRes = if (id > 0) id else R.layout.location_search_fragment
        val view = inflater.inflate(layoutRes, container, false)
        rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.info(logTag, "onViewCreated")
        val context = requireContext()
        // The insets listener is installed only when context.isSupported is true; otherwise the
        // root keeps its layout padding.
        if (context.isSupported) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { insetsView, windowInsets ->
                applyWindowInsets(view, insetsView, windowInsets)
            }
        }
        val wideLayout = resources.getBoolean(R.bool.wide_layout)
        initialOrientation = resources.configuration.orientation

        val isLandscape = initialOrientation == Configuration.ORIENTATION_LANDSCAPE
        // Example: on a portrait phone without wide_layout the search view keeps its layout width;
        // in landscape or on a wide layout it is pinned to 420 dp converted to pixels.
        if (wideLayout || isLandscape) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DisplayUtils.dpToPx(getContext(), 420)
            searchView.layoutParams = layoutParams
        }

        rootView.setOnTouchListener(touchListener)
        bindView()
        observePresenter()

        // The stored keyboard state is given to the presenter before restoreState and initialize,
        // so the presenter starts from it.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        presenter.setKeyboardVisible(keyboardVisible)

        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState.toMap())
        }

        presenter.initialize()
        searchView.requestEditorFocus(true)

        if (keyboardVisible) {
            searchView.showKeyboard()
        }

        // This state is set after initialize, so it overrides whatever state initialize produced
        // for a first home search with geolocation off.
        if (isInitialHomeSearch && !locationManager.isGeoLocationEnabled) {
            searchView.setState(SearchContract.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }
        rootView.visibility = View.VISIBLE
        // Fades the suggestions section in over 300 ms once the root is made visible.
        val helper = ViewFadeHelper(suggestionsSection)
        helper.setExpandDuration(300)
        helper.expand()
    }

    /**
     * Handles touches that reach the root, meaning those outside children that consumed them. It
     * acts only on ACTION_DOWN while the search view is on screen, and returns true after
     * presenter.onOutsideTouch() so the event stops there.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (searchView.getGlobalVisibleRect(visibleRect) &&
                motionEvent.action == MotionEvent.ACTION_DOWN
            ) {
                orientation = resources.configuration.orientation
                val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                // The touch counts if it is an edge touch, or if it is in landscape on a
                // touch-enabled platform, or if hover is enabled, whatever the touch position.
                val isTouchEnabled =
                    isEdgeTouch(motionEvent) || (Platform.isTouchEnabled && isLandscape) || Platform.isHoverEnabled
                if (isTouchEnabled) {
                    presenter.onOutsideTouch()
                    return true
                }
            }
            return false
        }

        // True for a touch below the search view that is not close to the left or right screen edge
        private fun isEdgeTouch(motionEvent: MotionEvent): Boolean {
            // Below API 29, any touch under the search view counts, with no side exclusion.
            if (Build.VERSION.SDK_INT < 29 && motionEvent.rawY > visibleRect.bottom) {
                return true
            }
            // Example: at 3x density 48 dp is 144 px, so on a screen 1080 px wide a touch with x
            // below 144 or above 936 is a side touch and is ignored.
            val width = DisplayUtils.dpToPx(activity, 48)
            val act = checkNotNull(activity)
            val realScreenSize = DeviceUtils.getRealScreenSize(act)
            val isSideTouch = motionEvent.rawX < width || motionEvent.rawX > realScreenSize.x - width
            val isBottomTouch = motionEvent.rawY > visibleRect.bottom
            return isBottomTouch && !isSideTouch
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isWideLayout = resources.getBoolean(R.bool.wide_layout)
        val newOrientation = resources.configuration.orientation
        // Reacts only on non-wide layouts when the orientation differs from the last one seen;
        // orientation is updated afterwards in every case.
        if (!isWideLayout && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                val width = DisplayUtils.dpToPx(context, 420)
                layoutParams.width = width
                searchView.layoutParams = layoutParams
            }
            onOrientationChanged(newOrientation)
        }
        orientation = newOrientation
    }

    /**
     * Only portrait dispatches reopenEvent; landscape is handled only by the width change in
     * onConfigurationChanged.
     */
    private fun onOrientationChanged(newOrientation: Int) {
        when (newOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                writeLog(logTag, "onOrientationChangedTo: $newOrientation reopening search")
                reopenEvent.dispatch()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * The dialog has a single positive button, which asks the presenter to open the app's system
     * settings; it has no negative button.
     */
    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(activity)
        val message = Strings.text("YoWindow was denied location access.") +
            " " +
            Strings.text("Enable location access in YoWindow system settings.")
        builder.setMessage(message)
        builder.setPositiveButton(Strings.format("Open {0}", Strings.getAppName())) { _: DialogInterface?, _: Int -> presenter.openAppSettings() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Result code 11 opens the system location settings; every other code is ignored here.
     */
    private fun handleSearchEvent(resultSnapshot: ResultSnapshot) {
        when (resultSnapshot.code) {
            11 -> DeviceUtils.openLocationSettings(requireActivity())
        }
    }

    /**
     * Dismisses any earlier snackbar, removes the row from the view right away and hides the
     * keyboard. It then shows a short "Delete" snackbar whose Undo action calls presenter.onUndo
     * with the same position and item.
     */
    private fun showUndoSnackbar(position: Int, item: LocationListItem) {
        val current = snackbar
        val wasShown = current != null
        current?.dismiss()

        snackbar = null

        Logger.info(logTag, "showSnackbar: ${item.name}, previous visible $wasShown")

        searchView.removeItem(position)
        // Visibility is read before hiding the keyboard, so the stored value reflects the state
        // from before the snackbar.
        val keyboardVisible = searchView.getKeyboardVisible().value
        searchView.hideKeyboard(true)
        this.keyboardVisible = keyboardVisible

        val callback = object : Snackbar.Callback() {

            private var isReShown: Boolean = false

            // Every dismissal clears the fragment's reference; DISMISS_EVENT_ACTION means Undo was
            // tapped.
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                val cancelled = event == DISMISS_EVENT_ACTION
                Logger.info(
                    logTag,
                    "showSnackbar: dismiss for ${item.name}, cancelled $cancelled, event=$event"
                )
                this@LocationSearchFragment.snackbar = null

                if (cancelled) {
                    return
                }

                if (isReShown) {
                    return
                }
                isReShown = true
            }

            override fun onShown(snackbar: Snackbar?) {
                Logger.info(logTag, "showSnackbar: shown ${item.name}")
                // The reference is also stored right after show(), so the fragment holds it even
                // before this callback runs.
                this@LocationSearchFragment.snackbar = snackbar
            }

        }

        var snackbar = Snackbar.make(searchView, Strings.text("Delete"), Snackbar.LENGTH_SHORT)

        snackbar.setAction(Strings.text("Undo")) { presenter.onUndo(position, item) }
        snackbar.addCallback(callback)
        snackbar.show()
        this.snackbar = snackbar
    }

    /**
     * Pads the root's top and bottom by the larger system bar or cutout insets and keeps its left
     * and right padding. It returns the insets unchanged so child views still receive them.
     */
    private fun applyWindowInsets(
        view: View,
        insetsView: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
        )
        view.setPadding(view.paddingLeft, insets.top, view.paddingRight, insets.bottom)
        return windowInsets
    }

    /**
     * Most signals skip null values. moveIndex and swapIndex carry a two-element list read as
     * [from, to].
     */
    private fun observePresenter() {
        presenter.keyboardVisibleSignal.observe {
            if (it != null) {
                UiOptions.Hud.locationSearchController.isKeyboardVisible = it
            }
        }
        presenter.listItems.observe {
            if (it != null) {
                searchView.showItems(it)
            }
        }
        presenter.insertIndex.observe {
            if (it != null) {
                searchView.onItemInserted(it)
            }
        }
        presenter.scrollToSignal.observe {
            if (it != null) {
                scrollTo(it)
            }
        }
        presenter.removeIndex.observe {
            if (it != null){
                searchView.removeItem(it)
            }
        }
        presenter.moveIndex.observe {
            if (it != null) {
                searchView.moveItem(it.first(), it[1])
            }
        }
        presenter.swapIndex.observe {
            if (it != null) {
                searchView.swapItems(it.first(), it[1])
            }
        }
        presenter.stateSignal.observe {
            if (it != null) {
                searchView.setState(it)
            }
        }
        presenter.searchText.observe {
            if (it != null) {
                searchView.showNoResults(it)
            }
        }
        presenter.suggestions.observe {
            // The state is reset to default even when the suggestions value is null.
            searchView.setState(SearchContract.SearchState.STATE_DEFAULT)
            if (it != null) {
                // Suggestions are shown in reverse order; for example [a, b, c] is shown as [c, b,
                // a].
                searchView.showItems(it.reversed())
            }
        }
        presenter.errorSignal.observe {
            searchView.showError(it)
        }
        presenter.hintSignal.observe {
            searchView.showHint(it)
        }
        presenter.clearSignal.observe {
            searchView.resetToDefault()
        }
        presenter.showKeyboardSignal.observe {
            searchView.showKeyboard()
        }
        presenter.hideKeyboardSignal.observe {
            searchView.hideKeyboard(true)
        }
        presenter.searchEvent.observe {
            if (it != null) {
                handleSearchEvent(it)
            }
        }
        presenter.permissionSignal.observe {
            showPermissionDialog()
        }
        presenter.textSignal.observe {
            if (it != null) {
                searchView.setText(it)
            }
        }
        // The presenter calls back here with the removed position and item, and the fragment shows
        // the undo snackbar.
        presenter.setUndoHandler { position: Int, item: LocationListItem -> showUndoSnackbar(position, item) }
    }

    private fun bindView() {
        searchView.setPersonalizedAdsEnabled(isGdprEnabled)
        // Guards against initializing a view that is already initialized.
        if (!searchView.isInitialized) {
            searchView.initialize()
        }
        searchView.getKeyboardVisible().observe {
            if (it != null) {
                keyboardVisible = it
            }
        }
        searchView.useLocationClicked.addListener(createListener { presenter.onUseLocation() })
        searchView.backClicked.observe { requireActivity().onBackPressed() }
        searchView.textChanged.observe {
            if (it != null) {
                presenter.onTextChanged(it)
            }
        }
        searchView.clearRequested.observe { presenter.onClearRequested() }
        searchView.voiceClicked.observe { presenter.onVoiceClick() }
        val isVoiceEnabled = IntentUtils.isSpeechRecognitionAvailable(activity)
        searchView.searchViewItemCallback.itemSelected.observe {
            presenter.onItemSelected(it as LocationListItem)
        }
        // checkNotNull throws on a null selection. A new ItemPairListener is added for each pair
        // selection before onItemPair runs, so it is in place when the presenter responds.
        searchView.searchViewItemCallback.itemPair.observe { selection ->
            checkNotNull(selection)
            presenter.itemPairSignal.addListener(ItemPairListener(this, selection))
            presenter.onItemPair(selection.item as LocationListItem)
        }
        searchView.searchViewItemCallback.itemHover.observe {
            if (it != null) {
                presenter.onItemHover(it)
            }
        }
        searchView.searchViewItemCallback.itemRemove.observe {
            if (it != null) {
                presenter.onItemRemove(it)
            }
        }
        searchView.retryClicked.observe { presenter.onRetry() }
        searchView.setVoiceEnabled(isVoiceEnabled)


        val callback = SwipeCallback()
        swipeCallback = callback
        val touchHelper = ItemTouchHelper(callback).also { itemTouchHelper = it }
        callback.setOnMove { fromPosition, toPosition -> presenter.onItemMove(fromPosition, toPosition) }
        // If the swipe position is past the end of the presenter's list, the state and both counts
        // are recorded with the crash reporter; the swipe is forwarded either way. Example: with 3
        // items, position 3 exceeds 2 and is recorded.
        callback.setOnSwipe { position ->
            val items = presenter.listItems.value
            Logger.info(logTag, "onItemSwipe: list items=${presenter.listItems.value.toString()}")
            if (position > items.size - 1) {
                CrashReporter.setInt("searchState", presenter.stateSignal.value.ordinal)
                CrashReporter.setInt("searchViewItemsCount", searchView.itemCount)
                CrashReporter.setInt("listItemCount", presenter.listItems.value.size)
            }
            presenter.onItemSwipe(position)
        }
        searchView.attachItemTouchHelper(touchHelper)

    }

    /**
     * The snackbar is dismissed and dropped before super.onStop(), so none survives into the
     * stopped state.
     */
    override fun onStop() {
        val current = snackbar
        current?.dismiss()
        snackbar = null
        viewHelper.onStop()
        super.onStop()
    }

    /**
     * The presenter is told that the view is gone before it is disposed. The touch listener,
     * search contents and reopen listeners are then cleared, while rootView is still set.
     */
    override fun onDestroyView() {
        Logger.info(logTag, "onDestroyView")
        presenter.onViewDestroyed()
        presenter.dispose()
        viewHelper.onDestroy()
        rootView.setOnTouchListener(null)
        searchView.clearSearch()
        reopenEvent.removeAll()
        super.onDestroyView()
    }

    private fun scrollTo(index: Int) {
        searchView.scrollToPosition(index)
    }

    /**
     * The presenter writes its state into an ordered map and fillBundle copies it into outState;
     * onViewCreated turns it back into a map with toMap for restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val bundle = LinkedHashMap<String, Any>().apply {
            presenter.saveState(this)
        }
        fillBundle(bundle, outState)
    }

    /**
     * Whether back is consumed is decided entirely by the presenter.
     */
    override fun onBackPressed(): Boolean = presenter.onBackPressed()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val extras = data?.extras
        // Only a successful result for REQUEST_LOCATION_PROPERTIES that carries extras is passed
        // on; every other result is ignored.
        if (requestCode == REQUEST_LOCATION_PROPERTIES && resultCode == Activity.RESULT_OK && extras != null) {
            presenter.onLocationPropertiesResult(parseArguments(extras))
        }
    }

    fun getPresenter(): SearchContract = presenter

    companion object Factory {
        /**
         * Request code that onActivityResult expects from the location properties screen.
         */
        const val REQUEST_LOCATION_PROPERTIES = 14

        /**
         * Builds the standard search fragment; no custom layout is stored, so the default layout
         * is used.
         */
        fun newInstance(isInitialHomeSearch: Boolean, isGdprEnabled: Boolean): LocationSearchFragment {
            val bundle = Bundle().apply {
                putBoolean("initial_home_search", isInitialHomeSearch)
                putBoolean("gdpr_enabled", isGdprEnabled)
            }
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Builds the picker variant: picker mode on and the picker layout used in place of the
         * default one.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val bundle = Bundle().apply {
                putBoolean("is_picker_mode", true)
                putInt("custom_layout", R.layout.location_picker_fragment)
            }
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }

        /**
         * getRequiredString is used for the location id, while both boolean flags default to false
         * when missing.
         */
        fun parseArguments(bundle: Bundle): LocationSettings {
            return LocationSettings().apply {
                locationId = bundle.getRequiredString("extra_location_id")
                locationChanged = bundle.getBoolean("exta_location_changed", false)
                locationRenamed = bundle.getBoolean("extra_location_renamed", false)
            }
        }
    }
}
