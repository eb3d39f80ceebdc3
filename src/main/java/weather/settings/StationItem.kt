/*
 * A station row tied to one provider, carrying position, favorite and selection flags and a
 * formatted distance label.
 */
package weather.settings

import i18n.Strings
import units.UnitSystems
import yo.lib.mp.model.location.StationInfo

class StationItem(id: String, name: String, val providerId: String, var station: StationInfo?) : WeatherItem2(ItemType.TYPE_STATION, id, name, null) {
    var selected: Boolean = false
    var latitude = 0.0
    var longitude = 0.0
    var favorite: Boolean = false
    override var summary: String = ""
    var distance = Float.NaN

    /**
     * Whether the provider is "aeris"
     */
    private val aerisCheck by lazy {
        this.providerId == "aeris"
    }

    val isAeris get() = this.aerisCheck

    /**
     * A NaN distance yields empty text. Otherwise the distance is multiplied by 1000 before
     * formatting, so 2.5 is passed as 2500.
     */
    val distanceText: String get() {
        if (distance.isNaN()) {
            return ""
        }
        val s = UnitSystems.format("distance", 1000 * distance, true)
        val prefix = Strings.translate("Distance")
        return "$prefix - $s"
    }

    /**
     * Appends the id and providerId to the parent's text.
     */
    override fun toString(): String {
        return super.toString() + ": " + this.id + "/" + this.providerId
    }
}
