/*
 * Wraps one lazily created interstitial panel for a placement. load() builds an ad request, adding
 * the selected location when remote config allows it and stripping personal data when consent is
 * missing, and passes it to the panel. show(activity) then attaches the panel to an activity. The
 * started flag links the calls: isReady and isLoading report false, and show throws, until load()
 * has run at least once.
 */
package ads

import android.app.Activity
import android.location.Location
import app.event.Signal
import app.state2.InterstitialOwner
import app.ui2.ActivityBinder
import app.ui2.GdprController
import app.ui2.Options2
import log.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class InterstitialAdOwner(private val placementId: String, private val config: GdprController?): InterstitialOwner() {

    private var loaded = false
    private var started = false
    private val loadedSignal = Signal<Any?>()
    val errorSignal = Signal<Any?>()

    /**
     * The panel is built on first access, after listener has been initialised, and receives
     * listener as its options.
     */
    private val loaderLazy = lazy {
        val loader = TaskBuilder.viewFactory.createPanel(placementId)
        loader.setOptions(listener)
        loader
    }

    /**
     * started is checked first, so reading this before load() returns false without creating the
     * panel.
     */
    val isReady: Boolean
        get() {
            return started && loader.canShow()
        }

    val isLoading: Boolean
        get() {
            return started && loader.isLoading()
        }

    private val loader: ActivityBinder
        get() = loaderLazy.value

    /**
     * Starts loading an ad. Throws if an ad is already loaded or loading is in progress.
     */
    fun load() {
        // started is set before the checks, so the isReady and isLoading checks below consult the
        // panel itself.
        started = true
        if (loaded) {
            return
        }
        val modelBuilder = TaskBuilder.viewFactory.createModelBuilder()
        // Both checks throw IllegalStateException, so calling load() while an ad is ready or still
        // loading fails rather than issuing a second request.
        check(!isReady) { "Already loaded" }
        check(!isLoading) { "Loading is in progress" }
        // The location is attached only when the remote flag ad_set_location is true and the
        // selected location id resolves to a known LocationInfo.
        val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.selectedId))
        if (info != null) {
            val position = info.earthPosition
            if (setLocation) {
                val location = Location("weatherapp")
                location.latitude = position.latitude
                location.longitude = position.longitude
                location.accuracy = 1000f
                modelBuilder.location = location
            }
        }

        // Without a controller no reset happens, so a null config never strips the request.
        if (config != null && !config.hasConsent()) {
            modelBuilder.reset()
        }

        loader.setModel(modelBuilder.build())
    }

    fun show(activity: Activity) {
        // This throws if load() was never called on this owner.
        if (!started) {
            throw RuntimeException("interstitial is null, AdmobInterstialOwnder disposed")
        }
        // A panel that cannot show yet only logs a warning, and attachTo is still called.
        if (!loader.canShow()){
            Logger.warn("Interstitial is not loaded yet")
        }
        loader.attachTo(activity)
    }

    private val listener = object : Options2() {

    }
}
