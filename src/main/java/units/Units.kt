package units

import app.core2.logError
import i18n.Strings

object Units {

    /**
     * Values are string keys for Strings.translate, except the Celsius and Fahrenheit symbols,
     * which are passed to it as they are.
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

    private fun getPostfixes(): HashMap<String, String> {
        return postfixes.value
    }

    @JvmStatic
    fun getPostfix(unitId: String): String {
        val result = getPostfixes()[unitId]
        if(result != null) return Strings.translate(result)
        // These fallbacks are used only when a unit is not in the map; "in", "c" and "f" are
        // always in it, so these lines never run.
        if (unitId == "in") return "\""
        if(unitId == "c") return "°C"
        if(unitId == "f") return "°F"
        logError("Units.getPostfix(), postix not found, unitId=${unitId}")
        return ""
    }

    @JvmStatic
    fun getPostfixOrNull(unitId: String): String? {
        return getPostfixes()[unitId]
    }

}
