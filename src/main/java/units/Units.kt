/*
 * Turns unit ids into the short text shown after a value. Each id maps either to a literal symbol
 * or to a string key. The key is passed to Strings.translate, and when that returns the key
 * unchanged, shortTexts supplies the text.
 */
package units

import app.core2.logError
import i18n.Strings

object Units {

    /**
     * Built on first use. °C and °F are stored as literal text; all other entries are translation
     * keys.
     */
    private val postfixes = lazy {
        val result = HashMap<String, String>()
        result["c"] = "°C"
        result["f"] = "°F"
        result["mm"] = "id_unit_short_millimetres"
        result["cm"] = "id_unit_short_centimetres"
        result["m"] = "id_unit_short_metres"
        result["km"] = "id_unit_short_kilometres"
        result["foot"] = "id_unit_short_feet"
        result["mile"] = "id_unit_short_miles"
        result["mph"] = "id_unit_short_miles_per_hour"
        result["kph"] = "id_unit_short_kilometres_per_hour"
        result["mps"] = "id_unit_short_metres_per_second"
        result["knot"] = "id_unit_short_knots"
        result["beaufort"] = "id_unit_short_beaufort"
        result["mbar"] = "id_unit_short_millibar"
        result["kpa"] = "id_unit_short_kilopascal"
        result["hpa"] = "id_unit_short_hectopascal"
        result["in"] = "id_unit_short_inches"
        result
    }

    /**
     * The short texts of the unit ids above, for a lookup that has no table of them and gives the
     * id back (no locale data ships with the app).
     */
    private val shortTexts = mapOf(
        "id_unit_short_millimetres" to "mm", "id_unit_short_centimetres" to "cm",
        "id_unit_short_metres" to "m", "id_unit_short_kilometres" to "km", "id_unit_short_feet" to "ft",
        "id_unit_short_miles" to "mi", "id_unit_short_miles_per_hour" to "mph",
        "id_unit_short_kilometres_per_hour" to "km/h", "id_unit_short_metres_per_second" to "m/s",
        "id_unit_short_knots" to "kn", "id_unit_short_beaufort" to "Bft", "id_unit_short_millibar" to "mbar",
        "id_unit_short_kilopascal" to "kPa", "id_unit_short_hectopascal" to "hPa", "id_unit_short_inches" to "in"
    )

    private fun getPostfixes(): HashMap<String, String> {
        return postfixes.value
    }

    @JvmStatic
    fun getPostfix(unitId: String): String {
        val result = getPostfixes()[unitId]
        // For example, "kph" gives the key id_unit_short_kilometres_per_hour, which becomes "km/h"
        // from shortTexts if it is not translated. If translate gives "°C" back unchanged,
        // shortTexts has no such entry, so "°C" itself is returned.
        if(result != null) return Strings.translate(result).let { if (it == result) shortTexts[it] ?: it else it }
        if (unitId == "in") return "\""
        if(unitId == "c") return "°C"
        if(unitId == "f") return "°F"
        // An id missing from postfixes logs and gets an empty postfix.
        logError("Units.getPostfix(), postix not found, unitId=${unitId}")
        return ""
    }

    /**
     * Same lookup as getPostfix, but an unknown id returns null and nothing is logged.
     */
    @JvmStatic
    fun getPostfixOrNull(unitId: String): String? {
        return getPostfixes()[unitId]?.let { key -> Strings.translate(key).let { if (it == key) shortTexts[it] ?: it else it } }
    }

}
