/*
 * Holds the number of decimal places to show for each aspect and unit, filled once in init, and
 * answers lookups with 0 as the fallback.
 */
package units

class UnitPrecisionTable {
    /**
     * Keyed by aspect id, then by unit id. pressure_trend has its own entries, separate from
     * pressure.
     */
    private val table = HashMap<String, HashMap<String, IntValueHolder>>()

    init {
        var unitTable: HashMap<String, IntValueHolder> = java.util.HashMap<String, IntValueHolder>()
        unitTable["km"] = IntValueHolder(0)
        unitTable["mile"] = IntValueHolder(0)
        table["distance"] = unitTable

        unitTable = java.util.HashMap<String, IntValueHolder>()
        unitTable["kpa"] = IntValueHolder(1)
        unitTable["in"] = IntValueHolder(2)
        table["pressure"] = unitTable

        unitTable = java.util.HashMap<String, IntValueHolder>()
        unitTable["in"] = IntValueHolder(2)
        unitTable["kpa"] = IntValueHolder(1)
        unitTable["hpa"] = IntValueHolder(1)
        unitTable["mm"] = IntValueHolder(1)
        table["pressure_trend"] = unitTable

        unitTable = java.util.HashMap<String, IntValueHolder>()
        unitTable["mm"] = IntValueHolder(1)
        unitTable["in"] = IntValueHolder(2)
        table["rain_rate"] = unitTable
    }

    /**
     * Returns 0 for an unknown aspect, an unknown unit or a stored -1. For example, ("rain_rate",
     * "in") gives 2 and ("temperature", "c") gives 0.
     */
    fun getPrecision(aspectId: String, unitId: String): Int {
        val unitTable = table.get(aspectId)
        if (unitTable == null) {
            return 0
        }
        val holder = unitTable.get(unitId) ?: return 0
        val value = holder.value
        if (value == -1) return 0
        return value
    }

}
