package units

/**
 * The summary of the units entry in Settings: the name of the unit system in use.
 */
object UnitsSummary {
    @JvmStatic
    fun getSummary(): String = UnitSystems.getCurrent().getName()
}
