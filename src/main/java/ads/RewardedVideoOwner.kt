/*
 * Manages one rewarded overlay ad for a placement. loadAd builds a request with optional location
 * and consent handling and launches the overlay. show attaches the overlay to an activity only
 * once it reports ready. dispose removes the listeners from all four signals and stops the retry
 * and network-watch mechanisms. The started flag records whether adReadyListener is registered on
 * NetworkMonitor, so it can be removed exactly once.
 */
package ads

import android.app.Activity
import android.location.Location
import app.core2.AutoRepeater
import app.core2.Config
import app.core2.logInfo
import app.core2.writeLog
import app.download.NetworkMonitor
import app.event.Signal
import app.ui2.GdprController
import app.ui2.LaunchMode
import app.ui2.LaunchParams
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class RewardedVideoOwner (
    private val placementId: String,
    private val config: GdprController?,
) : app.state2.RewardedVideoOwner() {
    private var loading: Boolean = false
    private var started: Boolean = false
    val loadedSignal = Signal<Any?>()
    val failedSignal = Signal<Any?>()
    val shownSignal = Signal<Any?>()
    val closedSignal = Signal<Any?>()

    private var showRequested: Boolean = false

    /**
     * When active, the repeater calls autoRepeatLoad, which simply runs loadAd again.
     */
    private val autoRepeater = AutoRepeater { autoRepeatLoad() }

    private var loadAttempts: Int = 0

    private val rewardedAd = TaskBuilder.viewFactory.createOverlay(placementId)
    private val listener: LaunchParams = object : LaunchParams() {}

    private fun autoRepeatLoad() {
        logInfo("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=${autoRepeater.retryCount}")
        loadAd()
    }

    private fun logMessage(message: String) {
        if (!Config.debugMode){
            return
        }
        writeLog("RewardedVideoOwner", message)
    }

    /**
     * After dispose, no listener attached to the four signals remains, and neither the network
     * listener nor the repeater will trigger another load.
     */
    fun dispose() {
        logMessage("dispose")
        loadedSignal.removeAll()
        failedSignal.removeAll()
        shownSignal.removeAll()
        closedSignal.removeAll()
        if (started) {
            started = false
            NetworkMonitor.networkChangedEvent.removeListener(adReadyListener)
        }

        autoRepeater.setActive(false)
    }

    fun loadAd() {
        // loadAd throws IllegalStateException if the overlay is already ready or if loading is
        // set. Callers should check isReady and isLoadingNow first.
        check(!rewardedAd.isReady()) { "Already loaded" }
        check(!loading) { "Attempt to load while loading" }
        // Any pending wait for network and any pending automatic retry are cancelled, so this
        // explicit load is the only request in flight.
        if (started) {
            started = false
            NetworkMonitor.networkChangedEvent.removeListener(adReadyListener)
        }

        autoRepeater.setActive(false)

        loading = true

        val builder = TaskBuilder.viewFactory.createModelBuilder()
        val setLocation =
            YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.selectedId))
        if (info != null) {
            val position = info.earthPosition
            if (setLocation) {
                val location = Location("weatherapp")
                location.latitude = position.latitude
                location.longitude = position.longitude
                location.accuracy = 1000f
                builder.location = location
            }
        }

        // The request is stripped through reset only when a consent controller exists and reports
        // no consent.
        if (config != null && !config.hasConsent()) {
            builder.reset()
        }
        loadAttempts=0
        // loadAttempts is zeroed before each launch, and the overlay receives the request together
        // with the shared listener.
        rewardedAd.launchIn(builder.build(), listener)
    }

    fun show(activity: Activity) {
        // A pending show request is cleared even when nothing is shown. A call made before the ad
        // is ready just logs and returns.
        showRequested = false
        val loaded = rewardedAd.isReady()
        logMessage("showAd: loaded=$loaded")
        if (!loaded) return

        val launchMode = object : LaunchMode() {}

        rewardedAd.attachTo(activity, launchMode)
    }

    /**
     * pause and resume only log in debug mode and do not touch the overlay.
     */
    fun pause() {
        logMessage("pause")
    }

    fun resume() {
        logMessage("resume")
    }

    val isReady: Boolean
        get() = rewardedAd.isReady()

    val isLoadingNow:Boolean
        get() = loading

    val isShowRequested:Boolean
        get() = this.showRequested

    /**
     * On each network change the listener checks connectivity. Once connected, it unregisters
     * itself before calling loadAd, so one reconnection triggers only one load.
     */
    private val adReadyListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (NetworkMonitor.isConnected()) {
                NetworkMonitor.networkChangedEvent.removeListener(this)
                loadAd()
            }
        }
    }

    companion object
}
