/*
 * Describes the sky of a weather reading: a description, current clouds, a next clouds value with
 * a transition phase between them, precipitation, mist and thunderstorm. getCoverage and
 * getOvercastTransitionPhase blend the current and next cloud values by the phase. setContent
 * copies the next clouds value and the phase, but JSON reading and writing leave both out. Reading
 * JSON rejects a clouds value of "2" and forces overcast clouds whenever a thunderstorm is
 * present. SmartVisibility reads this object's error, clouds, precipitation and mist to estimate
 * visibility.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.util2.TextUtils2
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoString

class WeatherSky() : YoDataEntity() {

    @JvmField
    var description = SkyDescription()
    @JvmField
    var clouds: YoString = YoString()
    @JvmField
    var cloudsNext: YoString = YoString()

    /**
     * Blend factor from clouds toward cloudsNext, where 0 means only the current clouds count.
     */
    private var cloudsTransitionPhase: Float = 0f
    @JvmField
    var precipitation = Precipitation()
    @JvmField
    var mist = Mist()
    @JvmField
    var thunderstorm = Thunderstorm()


    override fun clear() {
        super.clear()
        description.clear()
        clouds.clear()
        cloudsNext.clear()
        cloudsTransitionPhase = 0f
        precipitation.clear()
        mist.clear()
        thunderstorm.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putObject(map, "description", description.toJsonObject())
        JsonHelper.putObject(map, "clouds", clouds.toJsonObject())
        JsonHelper.putObject(map, "precipitation", precipitation.toJsonObject())
        // Mist is written only when provided and typed, and thunderstorm only when provided and
        // present.
        if (mist.isProvided && null != mist.type) {
            JsonHelper.putObject(map, "mist", mist.toJsonObject())
        }
        if (thunderstorm.isProvided && thunderstorm.have()) {
            JsonHelper.putObject(map, "thunderstorm", thunderstorm.toJsonObject())
        }
    }

    fun getCloudsTransitionPhase(): Float {
        return cloudsTransitionPhase
    }

    fun setCloudsTransitionPhase(cloudsTransitionPhase: Float) {
        this.cloudsTransitionPhase = cloudsTransitionPhase
    }

    fun getCoverage(): Float {
        val clouds = clouds.value
        // Null or unrecognised cloud values count as 0 coverage.
        val current = if (clouds != null) when (clouds) {
            "fair" -> 0.25f
            "partlyCloudy" -> 0.5f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        } else 0f
        val next = cloudsNext.value
        val nextcoverage = if (next != null) when (next) {
            "fair" -> 0.25f
            "partlyCloudy" -> 0.5f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        } else 0f
        // For example, partlyCloudy to overcast at phase 0.4 gives 0.5 + 0.4 × (1 − 0.5) = 0.7. A
        // null cloudsNext with a nonzero phase pulls the result toward 0.
        return current + cloudsTransitionPhase * (nextcoverage - current)
    }

    fun getOvercastTransitionPhase(): Float {
        val cloudsNow = clouds.value
        val cloudsNext = cloudsNext.value
        val isOvercastNow: Boolean = "overcast" == cloudsNow
        val isOvercastNext: Boolean = "overcast" == cloudsNext
        // At phase 0 only the current clouds count, whatever cloudsNext holds.
        if (cloudsTransitionPhase == 0f) {
            return if (isOvercastNow) 1f else 0f
        }
        if (!isOvercastNow && !isOvercastNext) return 0f
        if (isOvercastNow && isOvercastNext) return 1f
        // Leaving overcast fades out, so overcast to mostlyCloudy at 0.3 gives 0.7; entering
        // overcast fades in and returns the phase itself.
        return if (!isOvercastNext) 1 - cloudsTransitionPhase else cloudsTransitionPhase
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        description.reflectJson(JsonHelper.getObject(jsonObject, "description"))
        clouds.reflectJson(JsonHelper.getObject(jsonObject, "clouds"))
        // Checked right after clouds are read, so a "2" aborts before precipitation, mist and
        // thunderstorm are read.
        if ("2" == clouds.value) {
            throw RuntimeException("unexpected clouds value, value=" + clouds.value)
        }
        precipitation.reflectJson(JsonHelper.getObject(jsonObject, "precipitation"))
        mist.reflectJson(JsonHelper.getObject(jsonObject, "mist"))
        thunderstorm.reflectJson(JsonHelper.getObject(jsonObject, "thunderstorm"))
        // Runs last, so a thunderstorm overrides whatever clouds value the JSON gave.
        if (thunderstorm.have()) {
            clouds.value = "overcast"
        }
    }

    fun setContent(p: WeatherSky) {
        // Copying always marks the sky provided, whatever the source's error.
        error = null
        description.setContent(p.description)
        clouds.setString(p.clouds)
        cloudsNext.setString(p.cloudsNext)
        cloudsTransitionPhase = p.cloudsTransitionPhase
        precipitation.setContent(p.precipitation)
        mist.setContent(p.mist)
        thunderstorm.setContent(p.thunderstorm)
    }

    override fun toString(): String {
        val s = StringBuilder()
        // One variable walks through the parts; cloudsNext and the transition phase are never
        // printed.
        var l: YoDataEntity = description
        if (l.isProvided) {
            s.append("description  ").append(l).append("\n")
        }
        l = clouds
        if (l.isProvided) {
            s.append("clouds  ").append(l).append("\n")
        }
        l = precipitation
        if (l.isProvided) {
            // Precipitation text is multi-line, so it is indented under its heading.
            s.append("precipitation \n").append(TextUtils2.indentText(l.toString())).append(
                "\n"
            )
        }
        l = mist
        if (l.isProvided) {
            s.append("mist  ").append(l.toString()).append("\n")
        }
        l = thunderstorm
        if (l.isProvided) {
            s.append("thunderstorm  ").append(l.toString()).append("\n")
        }
        return s.toString()
    }

    val isOvercast: Boolean
        get() = "overcast" == clouds.value
}
