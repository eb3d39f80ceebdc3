/*
 * Controls the window's landscape on top of LandscapeController. Construction configures the
 * shared context, and opening a premium landscape may run the trial countdown, which reports
 * through notifyHandler. prepareSettings sends the parallax setting to the host's thread. attach
 * registers a PelsaLixSaver so each pelsaLix model change is stored as JSON, and dispose removes
 * it before the base class is disposed.
 */
package app.window

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.logInfo
import app.core2.nowMillis
import app.core2.workerThread
import platform.Platform
import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions

class WindowLandscape(
    private val window: AppWindow,
    host: LandscapeHost,
    landscapeContext: LandscapeContext
) : LandscapeController(host, landscapeContext) {
    /**
     * Called with the landscape id and whether its trial has just started.
     */
    var notifyHandler: (landscapeId: String, first: Boolean) -> Unit = { _, _ -> }
    private val pelsaLixSaver = PelsaLixSaver(host)

    /** The landscape asks to open the alarm clock. */
    val onAlarmClick = EventSignal<Any>()

    /** Called with the landscape id and whether to play the transition, when a landscape asks. */
    private var openLandscapeHandler: (id: String, transitPlay: Boolean) -> Unit = { _, _ -> }

    fun onOpenLandscape(handler: (id: String, transitPlay: Boolean) -> Unit) {
        openLandscapeHandler = handler
    }

    /** Replays one pause step that the window asked for before the landscape was shown. */
    fun nextStep() = pause()

    /**
     * Configures the context before any landscape attaches: the input profile follows the window
     * mode, and parallax is on unless the platform feature flag disables it.
     */
    init {
        context.name = "Window"
        context.clipMode = "clip"
        context.inputProfile = window.mode
        context.setParallaxEnabled(!Platform.FeatureFlags.isParallaxDisabled())
        dispatcher.post { onAlarmClick.dispatch(null) }
    }

    /**
     * Counts down one trial day per call when more than 24 hours have passed since the stored
     * timestamp. For example, counter 3 with a timestamp 25 hours old gives counter 2, a new
     * timestamp and a notice, unless the trial is rewarded.
     */
    private fun checkTrial(landscapeId: String) {
        val info = checkNotNull(yo.lib.mp.model.landscape.LandscapeInfoCollection.get(landscapeId))
        var trialDaysCounter = info.trialDaysCounter
        var doNotify = false
        // A negative counter is reported and clamped to 0, so this call always notifies below.
        if (trialDaysCounter < 0) {
            CrashReporter.logException(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        val oldTimestamp = info.trialTimestamp
        val newTimestamp = nowMillis()
        if (!DateTimeUtil.isEmpty(oldTimestamp)) {
            val isNewDay = newTimestamp - oldTimestamp > 1000L * 60 * 60 * 24
            if (isNewDay && trialDaysCounter > 0) {
                info.trialDaysCounter = --trialDaysCounter
                info.trialTimestamp = newTimestamp
                if (trialDaysCounter != 0 && !info.isRewardedTrial) {
                    doNotify = true
                }
            }
        } else {
            // No timestamp yet means the trial starts now, and notifyHandler gets first = true.
            doNotify = true
        }
        // A timestamp lying in the future is also reset, so the next 24-hour check starts from
        // now.
        if (DateTimeUtil.isEmpty(oldTimestamp) || oldTimestamp > newTimestamp) {
            info.trialTimestamp = newTimestamp
        }
        info.trialDaysCounter = trialDaysCounter
        info.apply()
        if (trialDaysCounter == 0) {
            doNotify = true
        }
        logInfo("${if (info.hasManifest) info.manifest.name else "?"}, oldTimestamp=${DateTimeUtil.formatDateTime(oldTimestamp)}, trialDaysCounter=${info.trialDaysCounter}, notify=${doNotify}")
        if (doNotify) {
            notifyHandler(landscapeId, DateTimeUtil.isEmpty(oldTimestamp))
        }
    }

    override fun attach(landscape: Landscape) {
        super.attach(landscape)
        host.name = "Window.host"
        context.pelsaLixModel.onChange.addListener(pelsaLixSaver)
    }

    override fun dispose() {
        val pelsaLixModel = context.pelsaLixModel
        // Checked first, so dispose also works when attach never ran.
        if (pelsaLixModel.onChange.hasListener(pelsaLixSaver)) {
            pelsaLixModel.onChange.removeListener(pelsaLixSaver)
        }
        super.dispose()
    }

    override fun onLandscapeOpened(landscapeId: String) {
        workerThread.flush()
        if (landscapeId == "com.yowindow.sky") {
            return
        }
        val model = YoModel
        val locationManager = model.locationManager
        val isRandom = model.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId) == "#random"
        if (window.mode == 2) {
            return
        }
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val licenseManager = model.licenseManager
        // && binds before ||, so a random landscape is always allowed and a native one only when
        // all native landscapes are allowed.
        val isAllowed = isRandom || info.isNative && licenseManager.allNativeLandscapesAllowed()
        if (info.isPremium && licenseManager.isFree && !yo.lib.mp.model.options.DebugOptions.isLandscapesLockingDisabled && !isAllowed) {
            // The countdown runs only once a trial exists, meaning a non-zero counter or a stored
            // timestamp.
            if (info.trialDaysCounter != 0 || !DateTimeUtil.isEmpty(info.trialTimestamp)) {
                checkTrial(landscapeId)
            }
        }
    }

    override fun prepareSettings() {
        // Tracking mode keeps parallax off whatever the option says.
        val parallaxEnabled = GeneralOptions.parallax.isEnabled && !Config.trackingEnabled
        if (!Platform.FeatureFlags.isParallaxDisabled()) {
            val enabled = parallaxEnabled
            // The context is changed on the host's thread controller, and with the feature flag
            // set nothing is sent.
            host.threadController.execute(object : Callback2 {
                override fun run() {
                    host.context.setParallaxEnabled(enabled)
                }
            })
        }
    }

    override fun getLandscapeView(): sensors.TiltController {
        return window.accelerometerController
    }

    class PelsaLixSaver(private val host: LandscapeHost): EventListener<Any?> {
        /**
         * The model is serialized on the calling thread and only the finished string goes to the
         * worker, so the stored JSON matches the model at the time of the event.
         */
        override fun onEvent(value: Any?) {
            val model = host.context.pelsaLixModel
            val map = LinkedHashMap<String, JsonElement>()
            model.writeJson(map)
            val jsonString = JsonHelper.encodeJson(JsonObject(map))
            workerThread.post {
                PelsaLixOptions.jsonString = jsonString
            }
        }
    }
}
