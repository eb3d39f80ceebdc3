/*
 * Keeps the fixed set of unit systems, tracks which one is current, and turns stored values into
 * display text. Values arrive in the units of the "cwf" system. UnitConverter moves them into the
 * current system's unit, UnitPrecisionTable sets the rounding, and Units supplies the postfix.
 * setSystem moves onUnitsChanged to the new current system, so both a change inside that system
 * and the switch itself dispatch changed.
 */
package units

import app.core2.CrashReporter
import app.core2.logError
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import util.NumberFormatter
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

object UnitSystems {

    /**
     * Dispatched with null on each switch of system and whenever the current system reports a
     * change.
     */
    @JvmField
    var changed = EventSignal<Event>()

    private val unitSystems = ArrayList<UnitSystem>()

    private val unitSystemsById = HashMap<String, UnitSystem>()

    /**
     * Starts at "us", not at defaultSystemId. setSystem only stores ids found in unitSystemsById,
     * so the lookup in getCurrent always succeeds.
     */
    private var currentSystemId = "us"

    private val precisionTable = UnitPrecisionTable()

    /**
     * The locale checks run in order, and a locale that matches none of them falls back to
     * "metric".
     */
    @JvmStatic
    val defaultSystemId: String
        get() = if (Strings.isUsa()) "us" else if (Strings.isUk()) "uk" else if (Strings.isRussia()) "russia" else if (Strings.isFinland()) "finland" else "metric"

    /**
     * Initializers run in declaration order, so the collections and precisionTable above are
     * already built here. onUnitsChanged, declared below, is not yet set, and initSystems does not
     * use it.
     */
    init {
        initSystems()
    }

    private val onUnitsChanged = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            changed.dispatch(null)
        }
    }

    private fun initSystems() {
        var unitMap: HashMap<String?, String?>
        var unitSystem: UnitSystem

        // Each system gets its own map, because setUnit changes the map that a system holds.
        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c")
        unitMap.put("wind_speed", "mps")
        unitMap.put("pressure", "mbar")
        unitMap.put("distance", "m")
        unitMap.put("rain_rate", "mm")

        // cwf holds the units that every stored value is in; formatValue converts from them.
        unitSystem = UnitSystem("cwf", "CWF", unitMap)
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "f")
        unitMap.put("wind_speed", "mph")
        unitMap.put("pressure", "in")
        unitMap.put("distance", "mile")
        unitMap.put("rain_rate", "in")

        unitSystem = UnitSystem("us", "USA", unitMap)
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c")
        unitMap.put("wind_speed", "kph")
        unitMap.put("pressure", "hpa")
        unitMap.put("distance", "km")
        unitMap.put("rain_rate", "mm")

        unitSystem = UnitSystem("metric", "Metric", unitMap)
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c")
        unitMap.put("wind_speed", "mph")
        unitMap.put("pressure", "mbar")
        unitMap.put("distance", "mile")
        unitMap.put("rain_rate", "mm")

        unitSystem = UnitSystem("uk", "UK", unitMap)
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c")
        unitMap.put("wind_speed", "mps")
        unitMap.put("pressure", "hpa")
        unitMap.put("distance", "km")
        unitMap.put("rain_rate", "mm")

        unitSystem = UnitSystem("finland", "Finland", unitMap)
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c")
        unitMap.put("wind_speed", "mps")
        unitMap.put("pressure", "mm")
        unitMap.put("distance", "km")
        unitMap.put("rain_rate", "mm")

        unitSystem = UnitSystem("russia", "Russia", unitMap)
        // This goes through the setter, so the Russia system's validateThread is invalidated at
        // startup.
        unitSystem.pressureLevel = "location"
        unitSystems.add(unitSystem)

        unitMap = HashMap<String?, String?>()
        unitMap.put("temperature", "c");
        unitMap.put("wind_speed", "mps");
        unitMap.put("pressure", "mbar");
        unitMap.put("distance", "m");
        unitMap.put("rain_rate", "mm");

        unitSystem = UnitSystem("custom", "Custom", unitMap)
        unitSystems.add(unitSystem)

        for (unitSystem in unitSystems) {
            unitSystemsById.put(unitSystem.id, unitSystem)
        }

    }

    @JvmStatic
    fun getById(id: String): UnitSystem? {
        return unitSystemsById.get(id)
    }

    @JvmStatic
    fun formatValue(aspect: String, cwfValue: Float, withPostfix: Boolean= true, unitId: String? = null): String {
        // A NaN input is reported to CrashReporter and shown as "?".
        if (cwfValue.isNaN()) {
            CrashReporter.setString("aspect", aspect)
            CrashReporter.recordException(IllegalStateException("cwfValue is NaN"))
            return "?"
        }
        // pressure_trend takes its unit from the pressure aspect but keeps its own precision
        // entries.
        val valueAspect = if (aspect == "pressure_trend") "pressure" else aspect
        val cwfSystem = checkNotNull(unitSystemsById["cwf"])
        // A given unitId overrides the current system's unit. A null result from either lookup
        // throws.
        val usedUnitId: String = checkNotNull(if (unitId != null) unitId else UnitSystems.getCurrent().getUnit(valueAspect))
        val cwfUnitId = checkNotNull(cwfSystem.getUnit(valueAspect))
        val value = UnitConverter.convert(cwfUnitId, usedUnitId, cwfValue)
        if (value.isNaN()) {
            CrashReporter.setString("aspect", aspect)
            CrashReporter.recordException(IllegalStateException("value is NaN"))
            return "?"
        }
        val precision = precisionTable.getPrecision(aspect, usedUnitId)
        // The sign follows the value rounded at the chosen precision. With precision 1, -0.04
        // scales to -0.4 and rounds to 0. That gives -1 here, as does any value that rounds to 0.
        var sign = if (value.roundToInt() > 0) 1f else -1f
        if (precision > 0) {
            var intValue = value * 10.0.pow(precision)
            sign = if (intValue.roundToInt() > 0) 1f else -1f
        }
        // The number is formatted without its sign, which is added back as text below.
        var formatted = NumberFormatter.format(abs(value), precision)
        // Avoid trail '-'
        if (precision == 0 && value.roundToInt() == 0) {
            formatted = "0"
            sign = 0f
        }
        // Temperature has no precision entry, so its precision is 0. A positive reading gets "+"
        // only where showPlusSign holds. The suffix comes from the unit id here, not from Units.
        if (aspect == "temperature") {
            if (sign > 0) formatted = (if (UnitSystems.getCurrent().showPlusSign()) "+" else "") + formatted
            else if (sign < 0) formatted = "-" + formatted
            return if (withPostfix) formatted + (if (usedUnitId == "f") "°F" else "°C") else formatted
        }
        // Other aspects get "-" only when the scaled value rounds below zero. An hpa trend of
        // -0.04 at precision 1 scales to -0.4, rounds to 0 and shows no minus, while -0.06 rounds
        // to -1 and does.
        if ((value * 10.0.pow(precision)).roundToInt() < 0) formatted = "-" + formatted
        if (withPostfix) {
            // Inches take no space before the postfix; every other unit gets one.
            val space = if (usedUnitId != "in") " " else ""
            val postfix = space + Units.getPostfix(usedUnitId)
            formatted += postfix
        }
        return formatted
    }

    @JvmStatic
    fun setSystem(id: String): UnitSystem? {
        // When id is the very string held in currentSystemId, the listener is attached again and
        // nothing is dispatched.
        if (currentSystemId === id) {
            val current = UnitSystems.getCurrent()
            current.getChanged().removeListener(onUnitsChanged)
            current.getChanged().addListener(onUnitsChanged)
            return current
        }
        val unitSystem = unitSystemsById[id]
        // An unknown id logs and returns null, and the current system stays in place.
        if (unitSystem == null) {
            logError("UnitSystem not found")
            return null;
        }
        var listener = onUnitsChanged
        // The listener is removed before it is added so that calling this repeatedly never
        // attaches it twice. The listener is also removed from the previous system.
        UnitSystems.getCurrent().getChanged().removeListener(listener)
        unitSystem.getChanged().removeListener(listener)
        // This changes only after the old system has lost the listener, because getCurrent reads
        // this id.
        currentSystemId = id
        unitSystem.validate()
        unitSystem.getChanged().addListener(listener)
        UnitSystems.changed.dispatch(null)
        return unitSystem
    }

    @JvmStatic
    fun getCurrent(): UnitSystem {
        return checkNotNull(unitSystemsById[currentSystemId])
    }

    @JvmStatic
    fun format(aspect: String, value: Float, withPostfix: Boolean): String {
        return formatValue(aspect, value, withPostfix)
    }

}
