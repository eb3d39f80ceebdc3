/*
 * Keeps one moment's weather as a tree of data parts, each reading and writing its own JSON key.
 * readJson clears everything, then reflectJson fills the parts, sets have and finishes with
 * apply(), which dispatches onChange. fillMap writes the parts back and leaves out the optional
 * ones that are not provided. setContent and clone copy part by part without dispatching.
 * feelsLikeTemperature and dewPoint are built over the temperature, humidity and wind instances,
 * so those are updated in place and never replaced.
 */
package yo.lib.mp.model.weather

import app.util2.TextUtils2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.part.DewPoint
import yo.lib.mp.model.weather.part.FeelsLikeTemperature
import yo.lib.mp.model.weather.part.Pressure
import yo.lib.mp.model.weather.part.SmartVisibility
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.WeatherSky
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoNumber
import yo.lib.mp.model.yodata.YoValue

/**
 * The weather at one moment: current weather or one forecast interval. have is false until
 * weather is read; apply() derives visibility, feels-like temperature and dew point.
 */
class MomentWeather : YoDataEntity() {
    /**
     * Set true by reflectJson whenever a JSON object is given, even one carrying an error; clear()
     * resets it.
     */
    @JvmField
    var have = false
    /**
     * JSON never carries it, so readJson resets it to false through its clear().
     */
    @JvmField
    var isExpired = false
    @JvmField
    var isSubstituted = false
    @JvmField
    var providerId: String? = null
    @JvmField
    var stationId: String? = null
    /**
     * clear() and reflectJson replace it rather than clear it, while setContent shares the
     * source's instance, so a later clear() on either side leaves the other's url alone.
     */
    @JvmField
    var link: WeatherLink = WeatherLink()

    /**
     * The state of the weather the moment was built from, before debug or user weather changed it.
     */
    @JvmField
    val originalWeather = OriginalWeather()

    /**
     * Dispatched when the weather is applied (apply()), e.g. a moment's weather rebuilt by its
     * controller.
     */
    @JvmField
    val onChange = EventSignal<Event>()

    @JvmField
    val updateTime = YoDate()
    @JvmField
    val temperature = YoNumber()
    @JvmField
    val humidity = YoNumber()
    @JvmField
    val pressure = Pressure()
    @JvmField
    val sky = WeatherSky()
    @JvmField
    val wind = Wind()
    @JvmField
    val visibility = SmartVisibility()
    @JvmField
    val feelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)
    @JvmField
    val dewPoint = DewPoint(temperature, humidity)

    /**
     * visibility is linked to sky before the first clear(); clear() also sets this entity's own
     * error to not provided, so a new MomentWeather is not provided until it is read.
     */
    init {
        visibility.sky = sky
        clear()
    }

    fun have(): Boolean = have

    fun isExpired(): Boolean = isExpired

    fun setExpired(expired: Boolean) {
        isExpired = expired
    }

    fun isSubstituted(): Boolean = isSubstituted

    fun setSource(source: String?) {
        this.source = source
    }

    /**
     * Stores the error's id, or its message when the id is null; a null error clears error, which
     * marks the entity provided.
     */
    fun setError(error: RsError?) {
        this.error = error?.id ?: error?.message
    }

    /**
     * Only clears onChange; the weather values stay as they are.
     */
    fun dispose() {
        onChange.clear()
    }

    /**
     * Resets everything without dispatching onChange.
     */
    override fun clear() {
        super.clear()
        have = false
        isExpired = false
        isSubstituted = false
        providerId = null
        stationId = null
        link = WeatherLink()
        originalWeather.clear()
        updateTime.clear()
        temperature.clear()
        humidity.clear()
        pressure.clear()
        sky.clear()
        wind.clear()
        visibility.clear()
        feelsLikeTemperature.clear()
        dewPoint.clear()
    }

    /**
     * Derives the values that other parts depend on, and tells of the change.
     */
    fun apply() {
        visibility.validate()
        feelsLikeTemperature.validate()
        dewPoint.validate()
        onChange.dispatch()
    }

    /**
     * Copies every part except originalWeather, which the target keeps; it calls no apply(), so
     * derived parts are copied as they stand rather than recomputed.
     */
    fun setContent(w: MomentWeather) {
        setDataEntity(w)
        have = w.have
        isExpired = w.isExpired
        isSubstituted = w.isSubstituted
        providerId = w.providerId
        stationId = w.stationId
        link = w.link
        updateTime.setDate(w.updateTime)
        temperature.setNumber(w.temperature)
        humidity.setNumber(w.humidity)
        pressure.setContent(w.pressure)
        sky.setContent(w.sky)
        wind.setContent(w.wind)
        visibility.set(w.visibility)
        feelsLikeTemperature.setContent(w.feelsLikeTemperature)
        dewPoint.setNumber(w.dewPoint)
    }

    /**
     * The copy has its own onChange with no listeners, and shares link with this moment.
     */
    fun clone(): MomentWeather {
        val copy = MomentWeather()
        copy.setContent(this)
        return copy
    }

    /**
     * clear() resets what JSON does not carry (isExpired, originalWeather); for a null json,
     * reflectJson returns before apply(), so have stays false and nothing is dispatched.
     */
    fun readJson(json: JsonObject?) {
        clear()
        reflectJson(json)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        fillMap(map)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        if (jsonObject == null) return
        have = true
        isSubstituted = JsonHelper.getBooleanOr(jsonObject, "substituted", false)
        // The ids sit in nested objects under "id", the same shape that fillMap writes through
        // YoValue.
        providerId = JsonHelper.getStringOrNull(JsonHelper.getObject(jsonObject, "provider"), "id")
        stationId = JsonHelper.getStringOrNull(JsonHelper.getObject(jsonObject, "station"), "id")
        link = WeatherLink().also { it.readJson(JsonHelper.getObject(jsonObject, "link")) }
        updateTime.reflectJson(JsonHelper.getObject(jsonObject, "updateTime"))
        temperature.reflectJson(JsonHelper.getObject(jsonObject, "temperature"))
        humidity.reflectJson(JsonHelper.getObject(jsonObject, "humidity"))
        pressure.reflectJson(JsonHelper.getObject(jsonObject, "pressure"))
        sky.reflectJson(JsonHelper.getObject(jsonObject, "sky"))
        wind.reflectJson(JsonHelper.getObject(jsonObject, "wind"))
        // Only the raw visibility and the custom feels-like value come from JSON; apply() below
        // derives the rest from them and the other parts.
        visibility.raw.reflectJson(JsonHelper.getObject(jsonObject, "visibility"))
        feelsLikeTemperature.customValue.reflectJson(JsonHelper.getObject(jsonObject, "feelsLike"))
        apply()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        // The false default matches the one reflectJson uses when the key is missing.
        JsonHelper.putBooleanIfChanged(map, "substituted", isSubstituted, false)
        providerId?.let { JsonHelper.putObject(map, "provider", YoValue(it, "id").toJsonObject()) }
        stationId?.let { JsonHelper.putObject(map, "station", YoValue(it, "id").toJsonObject()) }
        // Optional parts are written only while they hold something; the parts above are always
        // written, carrying their error when not provided.
        if (link.url != null) JsonHelper.putObject(map, "link", link.toJsonObject())
        if (updateTime.isProvided) JsonHelper.putObject(map, "updateTime", updateTime.toJsonObject())
        JsonHelper.putObject(map, "temperature", temperature.toJsonObject())
        JsonHelper.putObject(map, "humidity", humidity.toJsonObject())
        JsonHelper.putObject(map, "pressure", pressure.toJsonObject())
        JsonHelper.putObject(map, "sky", sky.toJsonObject())
        JsonHelper.putObject(map, "wind", wind.toJsonObject())
        if (visibility.raw.isProvided) JsonHelper.putObject(map, "visibility", visibility.raw.toJsonObject())
        if (feelsLikeTemperature.customValue.isProvided) {
            JsonHelper.putObject(map, "feelsLike", feelsLikeTemperature.customValue.toJsonObject())
        }
    }

    override fun toString(): String {
        // Without have only this is shown, whatever the parts hold.
        if (!have) return "no weather"
        val s = StringBuilder()
        s.append("source  ").append(source).append(", provider  ").append(providerId).append("\n")
        s.append("updateTime  ").append(updateTime).append("\n")
        s.append("temperature  ").append(temperature).append("\n")
        s.append("humidity  ").append(humidity).append("\n")
        s.append("pressure  ").append(pressure).append("\n")
        s.append("sky...\n").append(TextUtils2.indentText(sky.toString())).append("\n")
        s.append("wind...\n").append(TextUtils2.indentText(wind.toString())).append("\n")
        s.append("visibility  ").append(visibility).append("\n")
        if (isExpired) s.append("expired\n")
        return s.toString()
    }

    /**
     * reflectJson and setContent never touch it; only clear() resets it, readJson included.
     */
    class OriginalWeather {
        @JvmField
        var source: String? = null
        @JvmField
        var error: String? = null
        @JvmField
        var have = false
        @JvmField
        var isExpired = false
        @JvmField
        var updateTime = 0L

        fun clear() {
            source = null
            error = null
            have = false
            isExpired = false
            updateTime = 0L
        }
    }
}
