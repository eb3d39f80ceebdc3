/*
 * Holds a weather the user picked, as a MomentWeather, together with the picked id, the time it
 * was observed and how long it stays valid. The state can be written to and read from JSON.
 * Methods that change or read the state check that they run on the ThreadController captured at
 * construction. apply marks a save as pending and dispatches onChange; clear calls it itself, but
 * selectWeatherId, setContent and readJson do not.
 */
package yo.lib.mp.model.weather

import app.core2.getEventLoop
import app.core2.getWorkerThread
import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import json.JsonCasts
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import i18n.Strings

class UserWeather {
    @JvmField
    var weatherId: String? = null

    /**
     * Time the weather is observed.
     */
    @JvmField
    var gmtObserved: Long = 0

    /**
     * Age after which the observed weather is considered expired.
     */
    var expirationAgeMs: Long = 15 * 60 * 1000
        set(value) {
            if (field == value) return
            field = value
        }

    @JvmField
    val weather = MomentWeather()

    var isSavePending = false
    val onChange = EventSignal<UserWeather>()
    /**
     * Captured once at construction: the event loop if there is one, otherwise the worker thread.
     */
    private val threadController: ThreadController = getEventLoop() ?: getWorkerThread()

    init {
        weather.clear()
    }

    private fun writeJson(o: MutableMap<String, JsonElement>) {
        val weatherJsonMap = LinkedHashMap<String, JsonElement>()
        weather.writeJson(weatherJsonMap)
        o["weather"] = JsonObject(weatherJsonMap)
        // The time is stored as formatted text; readJson parses it back with
        // DateTimeUtil.parseDateLocal.
        JsonHelper.putString(o, "gmtObserved", DateTimeUtil.formatDateTime(gmtObserved))
        JsonHelper.putString(o, "weatherId", weatherId)
        JsonHelper.putLong(o, "expirationAgeMs", expirationAgeMs)
    }

    /**
     * Marks the weather for saving and dispatches the change.
     */
    fun apply() {
        isSavePending = true
        onChange.dispatch(this)
    }

    fun clear() {
        threadController.checkThread()
        gmtObserved = 0L
        expirationAgeMs = 15 * 60 * 1000L
        weather.clear()

        apply()
    }

    val isExpired: Boolean
        get() {
            threadController.checkThread()
            // A time of 0, as set by clear, counts as expired. Otherwise, observed at T with the
            // default age, it expires once now passes T + 900000.
            if (DateTimeUtil.isEmpty(gmtObserved)) return true
            return DateTimeUtil.now() > gmtObserved + this.expirationAgeMs
        }

    fun readJson(json: JsonObject) {
        val weatherKey = "weather"
        // A missing "weather" key hands null to MomentWeather.readJson.
        weather.readJson(if (json[weatherKey] != null) JsonCasts.toJsonObject(json[weatherKey]!!) else null)
        gmtObserved = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "gmtObserved"))
        expirationAgeMs = JsonHelper.getLongOr(json, "expirationAgeMs", (15 * 60 * 1000).toLong())
        weatherId = JsonHelper.getStringOrNull(json, "weatherId")
    }

    /**
     * Sets the sky state that matches the given weather id.
     */
    fun selectWeatherId(id: String) {
        this.weatherId = id
        threadController.checkThread()
        val sky = weather.sky
        // Three passes follow. The first strips precipitation and thunder from the dry ids. The
        // second sets cloud cover, with every wet id shown as overcast. The third sets
        // precipitation, where "thunderstorm" means rain plus thunder. An unknown id leaves the
        // sky cleared and the description null.
        sky.clear()
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                sky.thunderstorm.setHave(false)
                sky.precipitation.clear()
                sky.precipitation.mode = "no"
                sky.precipitation.error = null
            }
        }
        when (id) {
            "clear" -> sky.clouds.value = "clear"
            "partlyCloudy" -> sky.clouds.value = "partlyCloudy"
            "overcast", "rain", "snow", "thunderstorm"  -> sky.clouds.value = "overcast"
        }
        when (id) {
            "rain" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "rain"
                sky.precipitation.error = null
            }
            "snow" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "snow"
                sky.precipitation.error = null
            }
            "thunderstorm" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "rain"
                sky.precipitation.error = null
                sky.thunderstorm.setHave(true)
            }
        }
        sky.description.value = getDescriptionForId(id)
        // Stamping the current time restarts the expiration window from this selection.
        gmtObserved = DateTimeUtil.now()
    }

    fun setContent(userWeather: UserWeather) {
        threadController.checkThread()
        gmtObserved = userWeather.gmtObserved
        expirationAgeMs = userWeather.expirationAgeMs
        // weatherId is not copied and left as it was.
        weather.setContent(userWeather.weather)
    }

    fun toJson(): JsonObject {
        // LinkedHashMap keeps the keys in the order writeJson puts them.
        val jsonMap: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(jsonMap)
        return JsonObject(jsonMap)
    }

    companion object {
        /**
         * Text keys of the weather the user can pick, looked up through Strings.
         */
        private val idToDescription = mapOf(
            "clear" to "Clear",
            "partlyCloudy" to "Partly cloudy",
            "overcast" to "Overcast",
            "rain" to "Rain",
            "snow" to "Snow",
            "thunderstorm" to "Thunderstorm"
        )

        /**
         * Each id checks only its own feature, so "thunderstorm" matches any sky with thunder,
         * whatever its clouds; an unknown id never matches.
         */
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean {
            val sky = weather.sky
            when (id) {
                "clear" -> return sky.clouds.value == "clear"
                "partlyCloudy" -> return sky.clouds.value == "partlyCloudy"
                "overcast" -> return sky.clouds.value == "overcast"
                "rain" -> return sky.precipitation.mode == "rain"
                "snow" -> return sky.precipitation.mode == "snow"
                "thunderstorm" -> return sky.thunderstorm.have()
            }
            return false
        }

        /**
         * Returns null for ids outside idToDescription.
         */
        fun getDescriptionForId(id: String): String? {
            val key = idToDescription[id]
            return if (key != null) Strings.localize(key) else null
        }
    }
}
