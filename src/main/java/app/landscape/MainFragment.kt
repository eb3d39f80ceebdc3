package app.landscape

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.activity.BaseFragment
import app.activity2.ActivityResultController
import app.appupdate.BaseUpdateController
import app.cover.ShareController
import app.dialog.RateDialogController
import app.organizer.LandscapeViewItem
import app.preload.AndroidWindowPreloadTask
import app.preload.MainWindow
import app.radar.RadarFragment
import app.review.ReviewPrompter
import app.state.LocationSearchFragment
import app.store.StoreLauncher
import app.update.AppUpdateController
import help.HelpController
import yo.activity.MainActivity
import yo.host.ui.options.DebugSettingsActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

/**
 * The main screen's fragment: hosts the landscape window of the home location and opens the
 * screens that the window's buttons ask for.
 */
class MainFragment : BaseFragment() {
    var isDisposed = false
        private set

    /**
     * The main window, created with the fragment's view.
     */
    var win: MainWindow? = null
        private set

    /**
     * The window as the guides reach it.
     */
    val winManager: MainWindow
        get() = checkNotNull(win) { "the window is made with the view" }

    /**
     * In-app updates come through the Play store only.
     */
    val updateController: BaseUpdateController? by lazy {
        if (YoModel.store == Store.PLAY_STORE) AppUpdateController() else null
    }

    val landscapeOrganizerController by lazy { LandscapeOrganizerController(this) }
    val unlockController by lazy { UnlockController(this) }
    val alertController by lazy { AlertController(this) }
    val supportController by lazy { SupportController(this) }
    internal val fiveStarDialogController by lazy { RateDialogController(this) }

    fun getMainActivity(): MainActivity = requireActivity() as MainActivity

    fun getHostActivity(): MainActivity = getMainActivity()

    /**
     * Screens opened for their result (help's weather settings) report back through it.
     */
    private val activityResultController = ActivityResultController()

    fun getActivityResultController(): ActivityResultController = activityResultController

    /**
     * The window whose location the help pages tell of.
     */
    fun getController(): MainWindow = winManager

    private val tests by lazy { TestController(this) }

    fun getTestController(): TestController = tests

    /**
     * Asks the store for the in-app review flow.
     */
    fun requestAppReview() {
        ReviewPrompter().requestReview(requireActivity())
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        val window = MainWindow(this, root)
        win = window
        val preloadTask = AndroidWindowPreloadTask(window)
        window.preloadTask = preloadTask
        preloadTask.start()
        // The HUD keeps its top below the status bar: the window takes the system bars' insets.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            win?.onSurfaceSizeChanged(bars.top, bars.bottom)
            insets
        }
        getMainActivity().alarmIntent?.let { window.handleIntent(it) }
        return root
    }

    override fun onStart() {
        super.onStart()
        win?.startApp()
    }

    override fun onResume() {
        super.onResume()
        win?.resume()
    }

    override fun onPause() {
        super.onPause()
        win?.pause()
    }

    override fun onStop() {
        super.onStop()
        win?.stopApp()
    }

    override fun handleNewIntent(intent: Intent) {
        win?.handleIntent(intent)
    }

    /**
     * Shows the radar map of the selected location over the main screen; back returns here.
     */
    fun openRadar() {
        val locationId = YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId())
        parentFragmentManager.beginTransaction()
            .add(id, RadarFragment.create(locationId))
            .addToBackStack("radar")
            .commit()
    }

    /**
     * Shows the location search over the main screen; back returns here. The place picked there
     * becomes the selected location of the window, or the home location for a home search.
     */
    fun openLocationSearch(isInitialHomeSearch: Boolean) {
        val search = LocationSearchFragment.newInstance(isInitialHomeSearch, false)
        search.getPresenter().getPickedLocation().addListener { item ->
            parentFragmentManager.popBackStack()
            val locationManager = YoModel.locationManager
            val locationId = if (item.isHome) "#home" else checkNotNull(item.getLocationId())
            if (isInitialHomeSearch && !item.isHome) {
                // A place searched as home turns geolocation off, so that it is not overridden.
                locationManager.setGeoLocationEnabled(false)
                locationManager.setFixedHomeId(locationId)
                locationManager.selectLocation("#home", true)
            } else {
                locationManager.selectLocation(locationId, item.isHome)
            }
            locationManager.apply()
        }
        parentFragmentManager.beginTransaction()
            .add(id, search)
            .addToBackStack("search")
            .commit()
    }

    /**
     * The app's page in the store, to rate it.
     */
    fun openRatePage() {
        StoreLauncher.openPlayStorePage(requireContext())
    }

    fun openWeather() {
        startActivityForResult(Intent(requireContext(), WeatherSettingsActivity::class.java), WEATHER_REQUEST_CODE)
    }

    fun openSettings() {
        startActivityForResult(Intent(requireContext(), SettingsActivity::class.java), SETTINGS_REQUEST_CODE)
    }

    /**
     * Shares the landscape of the selected location.
     */
    fun openShare() {
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(YoModel.locationManager.getSelectedId())
        val controller = ShareController(requireContext())
        // The share chooser, with the landscape's picture, once the cover is made.
        controller.intentCallback = { startActivity(it) }
        controller.shareAsync(LandscapeViewItem("main", landscapeId))
    }

    /**
     * The in-app help, from the main screen's menu.
     */
    fun openHelp() {
        HelpController(this).show()
    }

    /**
     * A screen opened for its result covers the window, which is paused until releaseGlLock.
     */
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        win?.beforeNativeWindowOpen()
        super.startActivityForResult(intent, requestCode)
    }

    fun releaseGlLock() {
        win?.afterNativeWindowClosed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) return
        if (requestCode == LandscapeOrganizerController.REQUEST_CODE) {
            releaseGlLock()
            // The landscape picked in the organizer is shown in the window.
            if (resultCode == Activity.RESULT_OK) {
                win?.selectLandscape(data?.getStringExtra("selectedLandscapeId"), true)
                // A surprise picked for it comes at once: the landscape's parts play its special event,
                // once the selection's load (the same landscape is opened again) has finished.
                val w = win
                data?.getStringExtra("extra_surprise_id")?.let { id -> w?.glThread?.post {
                    val play = { w.glView.landscapeView.landscapeHost.getLandscape().parts.specialEvent(id) }
                    w.currentLandscape?.onFinishSignal?.add { play() } ?: play()
                } }
            }
        }
        if (requestCode == SETTINGS_REQUEST_CODE) {
            releaseGlLock()
            // The settings close with the code of the action that their row asks for.
            when (resultCode) {
                5 -> supportController.reportIssue()
                9, 10 -> openRatePage()
                11 -> win?.eventBus?.reportWeatherAction()?.invoke()
            }
        }
        if (requestCode == WEATHER_REQUEST_CODE) {
            releaseGlLock()
            // The weather settings close with 1 when their Report weather row is tapped.
            if (resultCode == 1) win?.eventBus?.reportWeatherAction()?.invoke()
        }
    }

    /**
     * Debug and test builds open the debug settings in place of the landscape organizer.
     */
    fun tryOpenSpecialScreen() {
        startActivity(Intent(requireContext(), DebugSettingsActivity::class.java))
    }

    override fun doDestroy() {
        isDisposed = true
        win?.dispose()
        win = null
    }

    companion object {
        private const val SETTINGS_REQUEST_CODE = 3
        private const val WEATHER_REQUEST_CODE = 4

        @JvmField
        var debugLogging = false
    }
}
