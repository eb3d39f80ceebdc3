package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind speed in metres per second.
 */
class WindSpeed : YoNumber() {
    fun setContent(s: WindSpeed) {
        setNumber(s)
    }
}
