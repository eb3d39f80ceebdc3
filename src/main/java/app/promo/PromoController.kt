/*
 * Drives the promo by cycling through its scripts, each started by `playNextScript` after the
 * previous one is cancelled. Construction switches to the "ru" locale, marks it "metric" and
 * applies it; a posted worker-thread task renames the main location to that locale's city entry
 * "10". `loadDebugJson` supplies weather JSON assets to scripts.
 */
package app.promo

import yo.lib.mp.model.YoModel
import app.core2.getWorkerThread
import app.locale.CityLocales
import app.preload.MainWindowBase
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.StreamTextReader
import rs.lib.mp.script.Script
import java.io.IOException

class PromoController(val app: MainWindowBase) {
    private val scripts: Array<Script>
    private var currentScript: Script? = null
    private var scriptIndex = 0
    var settings: CityLocales.LocaleInfo

    init {
        scripts = arrayOf(SeasonPromoScript(this))
        val locationInfo = this.app.glModel.location
        locationInfo.resolvedId
        val localeInfo = CityLocales.findLocale("ru")

        val t = getWorkerThread()
        // Runs on the worker thread after the constructor returns; `checkNotNull` throws there if
        // `mainInfo` or city name "10" is missing.
        t.post {
            val mainInfo = checkNotNull(locationInfo.mainInfo)
            mainInfo.setName(checkNotNull(localeInfo.cityNames.get("10")))
            mainInfo.apply()
            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }

        // Set before the locale is stored in `settings` and applied, so both see "metric".
        localeInfo.country = "metric"
        this.settings = localeInfo
        CityLocales.applyLocale(localeInfo);
    }

    fun loadDebugJson(name: String): JsonObject {
        var json: JsonObject? = null
        val path = "weather/" + name + ".js"
        try {
            json = StreamTextReader.readJsonAsset(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Both an `IOException` (printed) and a null read end here as a `RuntimeException`, so
        // callers always get a JSON object or an exception.
        if (json == null) {
            throw RuntimeException("json load error, path: $path")
        }
        return json
    }

    fun update() {
        this.playNextScript()
    }

    fun playNextScript() {
        if (this.currentScript != null) {
            this.currentScript!!.cancel()
        }

        // Wraps to the start. With the single script, each call resets the index from 1 to 0, so
        // the same script is cancelled and restarted.
        if (this.scriptIndex == this.scripts.size) {
            this.scriptIndex = 0
        }

        val current = this.scripts[this.scriptIndex]
        current.start()
        this.currentScript = current
        this.scriptIndex++
    }
}
