/*
 * Specializes the shared weather worker for rain notifications. doOnStartWork marks the rain
 * controller running and passes it the controller's location. isWeatherCheckAllowed only lets the
 * load go ahead when rain options are enabled, a check is due or test mode is on, it is not
 * silence hours, and the remote flag "rain_notification_checks_weather" is true. onWorkFinished
 * keeps isRunning set only for retry and reschedules the automatic check on failure. The
 * companion's cancel stops the unique work named "rain_check".
 */
package yo.notification.rain

import alarm.NotificationOptions
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppHost
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import app.device.DeviceQuirks
import notify.NotifyHelper
import app.util3.Utils
import work.UniqueWorkCanceller
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker("RainCheckWeatherUpdateWorker", appContext, workerParams) {
    private val notificationController = AppHost.geti().rainNotificationController
    private var remoteConfig: YoRemoteConfig = YoModel.remoteConfig

    private fun shouldCheckWeather(): Boolean {

        var enabled = NotificationOptions.rainOptions.isEnabled && !DeviceQuirks.isMeta
        Utils.failIfFalse(enabled, "Ouch!")
        // Test mode makes the check count as due even when isRainCheckDue is false.
        var isTimeForCheck: Boolean = notificationController.isRainCheckDue || notificationController.isTestMode
        if (!enabled || !isTimeForCheck) {
            Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...")
            return false
        }
        val isSilenceTime = notificationController.isSilenceHours()
        if (isSilenceTime) {
            Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...")
            return false
        }
        if (!remoteConfig.getBoolean("rain_notification_checks_weather")) {
            Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
            return false
        }
        return true
    }

    override fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>) {
        val cancelled = future.isCancelled()
        var result = if (cancelled) null else NotifyHelper.getResult(future)
        Logger.info("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + cancelled + ", result=" + result)
        // Only a retry keeps the controller marked running, because WorkManager will start the
        // worker again; a cancelled run gives null here and clears the flag.
        notificationController.isRunning = result == ListenableWorker.Result.retry()
        if (result == ListenableWorker.Result.retry()) {
            return
        }
        // A null result means the future was cancelled, for example when shouldCheckWeather
        // returned false, and no rescheduling happens then.
        if (result == null) {
            return
        }
        if (result == ListenableWorker.Result.failure()) {
            notificationController.rescheduleAutomaticCheck()
        }
    }

    override fun doOnStartWork() {
        Logger.debug("RainCheckWeatherUpdateWorker", "doOnStartWork")
        notificationController.isRunning = true
        setLocation(notificationController.location)
    }

    override fun isWeatherCheckAllowed(): Boolean = shouldCheckWeather()

    companion object {
        @JvmStatic
        fun cancel(context: Context) {
            Logger.info("RainCheckWeatherUpdateWorker", "cancel")
            val rescheduler = UniqueWorkCanceller.getInstance(context)
            // Cancels by unique name, so "rain_check" must match the name the work was enqueued
            // under.
            rescheduler.cancelWork("rain_check")
        }
    }
}
