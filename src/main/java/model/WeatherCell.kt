package model

class WeatherCell(var value: Int, var flag: Boolean = true) {
    var extra = false

    // value is the cell's weather icon (a drawable id, 0 for none), flag whether the cell shows,
    // extra whether it is the current one (highlighted).
    var iconId: Int
        get() = value
        set(v) { value = v }
    var icon: Int
        get() = value
        set(v) { value = v }
    var visible: Boolean
        get() = flag
        set(v) { flag = v }
    var highlighted: Boolean
        get() = extra
        set(v) { extra = v }
    var isCurrent: Boolean
        get() = extra
        set(v) { extra = v }

    fun isEmpty(): Boolean = isZero()

    /**
     * True only for a value of exactly 0; flag and extra are ignored.
     */
    fun isZero(): Boolean {
        return value == 0
    }
}
