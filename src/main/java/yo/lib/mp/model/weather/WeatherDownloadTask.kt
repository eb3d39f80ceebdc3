/*
 * Builds a weather server request URL from a WeatherRequest, downloads it as JSON, and checks that
 * the reply is a JSON object with a usable weather/updateTime value. The URL is built in the
 * companion because it is an argument to the JsonDownloadTask constructor, so it exists before the
 * instance does. doStart and doFinish report the download's start and finish to WeatherManager,
 * around the base class's own steps.
 */
package yo.lib.mp.model.weather

import app.core2.Config
import app.core2.CrashReporter
import app.time.DateTimeUtil
import app.util2.MiscHelper
import json.toJsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import i18n.Strings
import yo.lib.mp.model.server.YoServer
import kotlinx.serialization.json.JsonObject

class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(createUrl(request)) {
    /**
     * The hash code tells concurrent instances apart in log output.
     */
    private val logTag = "WeatherDownloadTask@${hashCode()}"

    init {
        // Carries the request's manual flag over to the base download task.
        manual = request.manual
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        super.doFinish(e)
        WeatherManager.handleWeatherDownloadTaskFinish(this)
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")
        val jsonElement = checkNotNull(json)
        if (jsonElement !is JsonObject) {
            CrashReporter.logException(IllegalStateException("Not a json object"))
            // A JSON array or primitive reply ends the task with a generic translated error.
            errorFinish(RsError("error", Strings.translate("Error"), "Not a json object"))
            return
        }
        val jo = jsonElement
        val updateTimeString = JsonHelper.getStringOrNull(JsonHelper.getObject(jo.toJsonObject(), "weather/updateTime"), "value")
        val time = DateTimeUtil.parseDateLocal(updateTimeString)
        // An updateTime that parses to an empty time attaches the raw string and the URL to crash
        // reports. When Config.logEnabled is set, the exception is thrown instead of becoming a
        // task error. A valid time leaves the method without calling errorFinish.
        val emptyTime = DateTimeUtil.isEmpty(time)
        if (emptyTime) {
            CrashReporter.setString("updateTimeString", updateTimeString)
            CrashReporter.setString("url", url)
            val exception = IllegalStateException("updateTime missing")
            if (Config.logEnabled) {
                throw exception
            }
            CrashReporter.logException(exception)
            errorFinish(RsError("error", Strings.translate("Update error")))
        }
    }

    override fun doStart() {
        log("doStart(), url=${url}")
        WeatherManager.handleWeatherDownloadTaskStart(this)
        super.doStart()
    }

    override fun log(message: String) {
    }

    companion object {
        private const val ARG_REQUEST = "request"
        private const val ARG_CITEM = "citem"

        private fun createUrl(request: WeatherRequest): String {
            // A locationId of exactly "gn:" is reported to the crash log, but the URL is still
            // built with it.
            if (request.locationId == "gn:") {
                CrashReporter.setString("locationId", request.locationId)
                CrashReporter.logException(IllegalArgumentException("unexpected locationId"))
            }
            var url = YoServer.serverScriptUrl + "?"
            url += "request=" + request.requestId
            url += "&location=" + request.locationId
            if (request.providerId != null) {
                url += "&provider=" + request.providerId
                // The check runs during construction, so this throws from the WeatherDownloadTask
                // constructor and no task is created.
                if (request.requestId == "forecast" && request.providerId == "foreca-nowcasting") {
                    throw IllegalStateException("nowcasting in forecast request")
                }
            }
            if (request.stationId != null) {
                url += "&station=" + request.stationId
            }

            // Request params go in first, and the cache flags then override any keys with the same
            // name. HashMap gives these pairs no fixed order in the URL, and no_cache gets a new
            // random id on each call.
            val query = HashMap<String, String>()
            query.putAll(request.params)
            if (request.ignoreServerCache) {
                query["force_update"] = "true"
            }
            if (request.ignoreHttpCache) {
                query["no_cache"] = MiscHelper.randomId()
            }

            query.forEach({ url += "&" + it.key + "=" + it.value })

            // server-wide parameters, a parameter without a value is added as a flag
            val params = YoServer.params
            for (key in params.keys) {
                val value = params.get(key)
                url += if (value != null) "&$key=$value" else "&$key"
            }

            val version = YoServer.version
            // A version of 0 leaves the parameter out.
            if (version != 0) {
                url += "&version=" + version
            }

            if (request.background) {
                url += "&background"
            }

            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem
            }
            url += "&output=json&format=2"
            if (request.manual) {
                url += "&manual"
            }

            // Example: requestId "current", locationId "L", with no provider, station, params,
            // flags or clientItem and version 0. This gives the script URL with
            // "?request=current&location=L", then any server-wide params, then
            // "&output=json&format=2" and the client id postfix.
            url += YoServer.formatClientIdPostfix()

            return url
        }
    }
}
