package model

class WeatherCell(var value: Int, var flag: Boolean = true) {
    var extra = false

    /**
     * True only for a value of exactly 0; flag and extra are ignored.
     */
    fun isZero(): Boolean {
        return value == 0
    }
}
