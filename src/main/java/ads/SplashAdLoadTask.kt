/*
 * Runs as a task that requests a native splash ad for an AdSlot. doStart optionally arms a timeout
 * timer and finishes at once if the slot already has ad info. Otherwise it builds a loading
 * controller with an optional location and a consent-based reset. The timeout fails the task with
 * a localized error and logs an analytics event. doFinish disarms the timer using the same
 * timeoutMs test that armed it.
 */
package ads

import android.location.Location
import app.core2.Analytics
import app.core2.AppContext
import app.core2.logInfo
import app.time.DelayTimer
import app.ui2.LoadingController
import app.ui2.Options2
import app.ui2.Style
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class SplashAdLoadTask(private val owner: AdSlot) : Task2() {
    private var loader: LoadingController? = null
    var timeoutMs: Long = 0
    /**
     * timeoutTimer is created only when timeoutMs is non-zero, so every access must sit behind
     * that same check.
     */
    private lateinit var timeoutTimer: DelayTimer
    /**
     * On timeout the task ends with an RsError, and post_splash_interstitial_load is logged with
     * result set to timeout.
     */
    private val timeoutListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                errorFinish(RsError("timeout", Strings.localize("Error")))

                val firebaseParams = HashMap<String, String>().also {
                    it["result"] = "timeout"
                }
                Analytics.logEvent("post_splash_interstitial_load", firebaseParams)
            }
        }

    protected override fun doFinish(event: TaskEvent) {
        logInfo("NativeSplashAdLoadTask.doFinish()")
        // Removing the listener and stopping the timer keep the timeout from firing after the task
        // has already finished.
        if (timeoutMs != 0L) {
            timeoutTimer.changeEvent.removeListener(timeoutListener)
            timeoutTimer.stop()
        }

    }

    protected override fun doCancel() {

    }

    protected override fun doStart() {
        logInfo("NativeSplashAdLoadTask.doStart()")
        // With timeoutMs at its default of 0, no timer is created and the task can wait
        // indefinitely for the ad.
        if (timeoutMs != 0L) {
            timeoutTimer = DelayTimer(timeoutMs, 1)
            timeoutTimer.changeEvent.addListener(timeoutListener)
            timeoutTimer.start()
        }

        // A slot that already holds ad info completes the task immediately, and no new request is
        // made.
        if (owner.hasInfo()) {
            done()
            return
        }
        val adBuilder = TaskBuilder.viewFactory.createBuilder(AppContext.instance.context, owner.id)
            .setStyle(object : Style() {})
            .setOptions(listener)
        val modelBuilder = TaskBuilder.viewFactory.createModelBuilder()
        val locationManager = YoModel.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        // Unlike the other loaders, this uses LocationInfoCollection.get once a location id
        // exists. Location is still attached only when ad_set_location is true.
        if (locationId != null) {
            val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
            val info = LocationInfoCollection.get(locationId)
            val position = info.earthPosition
            if (setLocation) {
                val location = Location("weatherapp")
                location.latitude = position.latitude
                location.longitude = position.longitude
                location.accuracy = 1000f
                modelBuilder.location = location
            }
        }

        // The slot's optional GdprController decides consent, and without one the request is not
        // reset.
        val gdpr = owner.loader
        if (gdpr != null && !gdpr.hasConsent()) {
            modelBuilder.reset()
        }

        val controller = adBuilder.build()
        controller.setModel(modelBuilder.build())
        // The controller is kept in loader after the task starts, and doCancel does nothing with
        // it.
        loader = controller
    }

    private val listener = object : Options2() {
    }
}
