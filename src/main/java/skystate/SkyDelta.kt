package skystate

import app.sky.Light

/**
 * A change of the sky as the overcast and cloud layers read it: all on a full refresh, else what
 * changed in the weather (null when neither the weather nor the time changed).
 */
class SkyDelta(change: Light) {
    val all: Boolean
    val weather: Weather?

    init {
        val delta = change.delta
        all = change.fullRefresh || delta != null && delta.all
        val mm = delta?.momentModelDelta
        val sky = delta != null && delta.weather || mm != null && mm.weather
        val time = delta != null && delta.timeChanged || mm != null && (mm.moment || mm.astro)
        weather = if (delta != null && (delta.all || sky || time)) Weather(delta.all, sky, time) else null
    }

    class Weather(val all: Boolean, val sky: Boolean, val time: Boolean)
}
