/*
 * Keeps WorkManager background weather downloads in step with what the app needs. Each change to
 * options, wallpaper activity, widget config or remote config reruns updateDownloadWork. That
 * method builds the required downloads keyed by location and kind, cancels unfinished tagged work
 * outside them, and enqueues the rest. It also records whether current and forecast data are
 * needed for the home location, which isCurrentNeeded and isForecastNeeded expose.
 */
package app.weather

import alarm.NotificationOptions
import android.annotation.TargetApi
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.AppHost
import app.core2.CrashReporter
import app.core2.logInfo
import log.Logger
import app.util4.DeviceUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.UUID

@TargetApi(21)
class WeatherDownloadScheduler {

    /**
     * Only the remote-config listener sets this. While it is false, updateDownloadWork cancels
     * running tagged work and schedules nothing.
     */
    private var active = true
    private var currentNeeded = false
    private var forecastNeeded = false

    private val ongoingNotificationListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Logger.log("onOngoingNotificationSwitch(), b=${NotificationOptions.isOngoingNotificationEnabled}")
            updateDownloadWork()
        }
    }

    private val wallpaperListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Logger.log("onWallpaperInstalledSwitch(), b=${AppHost.geti().isActive}")
            updateDownloadWork()
        }
    }

    private val widgetListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Logger.log("onWidgetInfosChange()")
            updateDownloadWork()
        }
    }

    private val remoteConfigListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            // The scheduler stays active unless aggressive background download is allowed and the
            // remote flag also asks to disable it.
            var shouldBeActive = true
            if (YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed) {
                shouldBeActive = !YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed")
            }
            active = shouldBeActive
            updateDownloadWork()
        }
    }

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateDownloadWork()
        }
    }


    private fun updateDownloadWork() {
        val workManager = WorkManager.getInstance(AppHost.geti().context)
        val locationManager = AppHost.geti().model.locationManager
        // This is fetched once and read in both branches below. Each get() blocks the calling
        // thread until WorkManager answers.
        val futureList = workManager.getWorkInfosByTag(WeatherDownloadWorker.TAG)
        if (!active) {
            for (info in futureList.get()) {
                // Only RUNNING work is cancelled here, so enqueued or blocked work stays in place.
                if (info.state == WorkInfo.State.RUNNING) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }

        val model = AppHost.geti().model

        val requestMap = HashMap<String, DownloadRequest>()
        var ongoingNotificationNeeded = NotificationOptions.isOngoingNotificationEnabled
        var wallpaperInstalled = AppHost.geti().isActive
        currentNeeded = false
        forecastNeeded = false
        if (ongoingNotificationNeeded || wallpaperInstalled) {
            val clientItem: String
            // Wallpaper takes precedence as the client label when both are on. The else cannot be
            // reached, because the enclosing if requires at least one flag.
            if (wallpaperInstalled) {
                clientItem = "wallpaper"
            } else if (ongoingNotificationNeeded) {
                clientItem = "notification"
            } else {
                throw IllegalStateException("Unexpected clientItem")
            }

            currentNeeded = true
            // Keys have the form location/kind, so a home id h gives h/current. Widgets on the
            // same location reuse this entry rather than replacing it, which keeps its clientItem.
            var request = DownloadRequest(locationManager.resolveHomeId(), "current", clientItem)
            requestMap[request.key] = request

            if (NotificationOptions.isForecastEnabled2) {
                forecastNeeded = true
                request = DownloadRequest(locationManager.resolveHomeId(), "forecast", clientItem)
                requestMap[request.key] = request
            }
        }

        for (widgetInfo in model.widgetConfig.widgetInfos) {
            // Only widgets bound to the literal "#home" id change the needed flags. A widget whose
            // explicit location equals home does not.
            val homeItem = "#home" == widgetInfo.locationId
            if (homeItem) {
                currentNeeded = true
            }
            // An unresolvable widget id throws and aborts the whole pass, before any cancelling or
            // enqueueing.
            val locationId = locationManager.resolveId(LocationId.normalizeId(widgetInfo.locationId)) ?: throw IllegalStateException("Required value was null.")
            var key = "$locationId/current"
            var request = requestMap[key]

            if (request == null) {
                request = DownloadRequest(locationId, "current", "widget")
            }
            requestMap[key] = request
            val type = widgetInfo.providerId
            // Widget types 3 and 6 also show a forecast
            if (type == 3 || type == 6) {
                if (homeItem) {
                    forecastNeeded = true
                }
                key = "$locationId/forecast"
                request = requestMap[key]
                if (request == null) {
                    request = DownloadRequest(locationId, "forecast", "widget")
                }
                requestMap[key] = request
            }
        }

        // Collects the ids of the unique work behind every required request. Tagged work outside
        // this set counts as stale.
        val workingSet = LinkedHashSet<UUID>()
        for (entry in requestMap.entries) {
            val request = entry.value
            val workFuture = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.getUniqueWorkName(request.locationId, request.requestId))
            for (info in workFuture.get()) {
                workingSet.add(info.id)
            }
        }

        for (info in futureList.get()) {
            if (workingSet.contains(info.id)) continue
            if (!info.state.isFinished) {
                workManager.cancelWorkById(info.id)
                logInfo("work cancelled $info")
            }
        }

        // When DeviceUtils.enabled is false nothing is enqueued, although stale work was still
        // cancelled above.
        if (DeviceUtils.enabled) {
            for ((_, value) in requestMap) {
                // A request whose location has no loaded info is reported to CrashReporter with
                // its fields and skipped. The remaining requests still run.
                if (LocationInfoCollection.getOrNull(value.locationId) == null) {
                    with(CrashReporter) {
                        setString("locationId", value.locationId)
                        setString("clientItem", value.clientItem)
                        setString("requestId", value.requestId)
                        recordException(IllegalStateException("info not found, background download skipped"))
                    }
                    continue
                }
                WeatherDownloadWorker.enqueueDownload(value.locationId, value.requestId, value.clientItem)
            }
        }
    }

    /**
     * The first pass runs before subscribing, so the flags are valid at once.
     */
    fun start() {
        updateDownloadWork()
        val model = AppHost.geti().model
        YoModel.options.onChange.addListener(ongoingNotificationListener)
        AppHost.geti().activeCallbacks.add(wallpaperListener)
        model.widgetConfig.changeNotifier.add(widgetListener)
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener)
        // This listener shares onChange with ongoingNotificationListener, so a single options
        // change runs updateDownloadWork twice.
        YoModel.options.onChange.addListener(optionsListener)
    }

    val isForecastNeeded: Boolean
        get() = forecastNeeded

    val isCurrentNeeded: Boolean
        get() = currentNeeded

    private class DownloadRequest(val locationId: String, val requestId: String, val clientItem: String) {
        val key: String
            get() = "$locationId/$requestId"
    }
}
