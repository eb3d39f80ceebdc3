package app.core

import android.app.Activity
import android.content.Context
import android.util.Log
import app.core2.AnalyticsService
import app.core2.CrashlyticsService
import app.core2.logInfo
import app.map.MapFactory
import app.task.LocationMonitor
import location.PureAndroidLocationMonitor
import platform.RemoteConfigApi
import presenter.Presenter
import remoteconfig.RemoteConfigService

/**
 * Makes the platform's services for the host. Analytics and crash reporting are not rebuilt: their
 * plain stand-ins write to the log. Every location service id gets the Android location monitor.
 */
class PlatformFactory {
    fun createLocationService(context: Context, serviceId: String?): LocationMonitor =
        PureAndroidLocationMonitor(context)

    fun createAnalyticsService(): AnalyticsService = object : AnalyticsService {
        override fun logEvent(name: String, params: Map<String, String?>?) {
            logInfo("analytics: $name $params")
        }

        override fun setProperty(key: String, value: String) {
            logInfo("analytics: $key=$value")
        }
    }

    fun createCrashlyticsService(): CrashlyticsService = object : CrashlyticsService {
        // The crash log's lines come from the log itself (writeLog), so they are not logged again.
        override fun log(message: String) {}
        override fun recordException(e: Throwable) {
            Log.w("YoPrint", "crash report", e)
        }
        override fun setBoolean(key: String, value: Boolean) {}
        override fun setFloat(key: String, value: Float) {}
        override fun setInt(key: String, value: Int) {}
        override fun setLong(key: String, value: Long) {}
        override fun setString(key: String, value: String?) {}
    }

    fun createPresenter(activity: Activity): Presenter = Presenter(activity)

    fun createMapFactory(): MapFactory = object : MapFactory {}

    fun createRemoteConfigApi(): RemoteConfigApi = RemoteConfigService()
}
