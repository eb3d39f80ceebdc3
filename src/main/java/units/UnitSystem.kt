/*
 * Holds one named unit system: a map from aspect id to unit id, plus a pressure level, read from
 * and written to JSON. Every change to a unit or to the pressure level calls invalidate on
 * validateThread, a DelayedAction built around validator. When validator runs, it posts a dispatch
 * of the changed signal to workerThread.
 */
package units

import app.core2.Callback2
import app.core2.logError
import app.core2.workerThread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import i18n.Strings
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.DelayedAction

class UnitSystem(
    val id: String,
    _name: String,
    map: HashMap<String?, String?>
) {

    private val name = _name

    private var unitMap = map

    /**
     * The initial "sea" is written to the backing field without calling the setter, so
     * validateThread, declared below, is not touched during construction. Later assignments
     * invalidate only when the value actually differs.
     */
    var pressureLevel: String = "sea"
        set(value) {
            if (field == value) return
            validateThread.invalidate()
            field = value
        }

    /**
     * The first call to getChanged must happen on workerThread, which assertThread checks.
     */
    private val changed = lazy {
        workerThread.assertThread()
        EventSignal<Any>()
    }

    private val validator = object : Callback2 {
        override fun run() {
            workerThread.post { getChanged().dispatch(null) }
        }
    }


    /**
     * This must stay below validator, because property initializers run in order and validator has
     * to be set by the time it is passed here.
     */
    private val validateThread = DelayedAction(validator, "UnitSystem.validate()", workerThread)

    fun getName(): String {
        val lang  = checkNotNull(Strings.getLocale())
        // Only the "USA" system, when the locale language is English, gets the longer name. A null
        // locale throws.
        return if ("USA" == name && "en" == Strings.getLanguage(lang)) "Imperial (USA)" else name
    }

    /** True where temperatures are in Celsius. */
    fun isMetric(): Boolean = getUnit("temperature") == "c"

    /** Celsius temperatures are shown without the degree sign. */
    fun isTemperatureSymbolHidden(): Boolean = isMetric()

    fun getUnit(aspectId: String): String? {
        val result = unitMap[aspectId]
        if (result == null) {
            // A missing aspect logs and returns null; it does not throw.
            logError("UnitSystem.getUnit(), aspect not found, id=" + aspectId)
        }
        return result
    }

    fun load(json: JsonObject?): Boolean {
        // A null object returns false and leaves the current units untouched.
        if (json == null) return false;
        // A fresh map replaces the old one, so aspects absent from the JSON are dropped. A missing
        // "aspect" array throws.
        unitMap = HashMap<String?, String?>()
        val aspectList = checkNotNull(JsonHelper.getArray(json, "aspect"))
        val n = aspectList.size
        for(i in 0 until n) {
            val aspectElement = aspectList[i]
            val aspectId = JsonHelper.getStringOrNull(aspectElement, "id")
            val unit = JsonHelper.getStringOrNull(aspectElement, "unit")
            unitMap[aspectId] = unit
            validateThread.invalidate()
        }
        val pressureLevelObj = JsonHelper.getObject(json, "pressureLevel")
        var pressureLevelValue = JsonHelper.getStringOrNull(pressureLevelObj, "value")
        if (pressureLevelValue == null) {
            // With no stored value, the "russia" system defaults to "location" and every other
            // system to "sea".
            pressureLevelValue = if ("russia" == id) "location" else "sea"
        }
        pressureLevel = pressureLevelValue
        validate()
        return true
    }

    fun setUnit(aspectId: String?, value: String?) {
        unitMap[aspectId] = value
        validateThread.invalidate()
    }

    /**
     * Only degree units (Celsius, Fahrenheit) are written with the degree sign.
     */
    fun hideDegreeSign(): Boolean {
        // A missing temperature entry gives null, which also counts as hidden.
        val unit = getUnit("temperature")
        return unit != "c" && unit != "f"
    }

    fun showPlusSign(): Boolean {
        return Strings.isRussia() && "c" == getUnit("temperature")
    }

    /**
     * Writes {"aspect": [{"id", "unit"}, ...], "pressureLevel": {"value"}} into parent, which is
     * the shape load reads back. The order of aspects follows the map's iteration order.
     */
    fun toJson(parent: MutableMap<String, JsonElement>) {
        val aspectArray = ArrayList<JsonElement>()
        parent["aspect"] = JsonArray(aspectArray)
        for (aspect in unitMap.keys) {
            val aspectObj = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(aspectObj, "id", aspect)
            JsonHelper.putString(aspectObj, "unit", unitMap[aspect])
            aspectArray.add(JsonObject(aspectObj))
        }
        val pressureLevelObj = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(pressureLevelObj, "value", pressureLevel)
        parent["pressureLevel"] = JsonObject(pressureLevelObj)
    }

    override fun toString(): String {
        var result = ""
        for(aspect in unitMap.keys) {
            // After trimIndent strips the indent and the blank first and last lines, each entry
            // becomes one line such as "temperature=c\n".
            result += """
                $aspect=${unitMap[aspect]}

                """.trimIndent()
        }
        result += "pressureLevel=" + pressureLevel + "\n"
        result += "showPlusSign=" + showPlusSign()
        return result
    }

    fun validate() {
        validateThread.validate()
    }

    fun getChanged(): EventSignal<Any> = changed.value

    companion object

}
