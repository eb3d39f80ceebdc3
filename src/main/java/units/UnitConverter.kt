/*
 * Converts a float between two unit ids by finding the groups that hold the source unit and
 * passing the value through the base unit of a group.
 */
package units

object UnitConverter {

    /**
     * Goes from, then base, then to. A unit marked "base" skips its step, and if either unit is
     * missing from map the result is NaN.
     */
    private fun convertChained(map: Map<String, Any>, from: String, to: String, sourceValue: Float): Float {
        var value = sourceValue
        val fromConverter = map[from] ?: return Float.NaN
        if (fromConverter is String && "base" == fromConverter) {
            // do nothing
        } else {
            value = (fromConverter as ConversionTable.Converter).toBase(value.toDouble()).toFloat()
        }
        val toConverter = map[to] ?: return Float.NaN
        return if (toConverter is String && "base" == toConverter) {
            value
        } else {
            (toConverter as ConversionTable.Converter).fromBase(value.toDouble()).toFloat()
        }
    }

    fun convert(from: String, to: String, value: Float): Float {
        if (value.isNaN()) return Float.NaN;
        var result = Float.NaN
        // An unknown source unit throws instead of returning NaN; a NaN value has already returned
        // above.
        val groups = ConversionTable.getDefault().getGroupsFor(from) ?: throw(RuntimeException("groups is null, from=$from, to=$to"))
        // Each group holding from is tried in turn. A later group's result replaces an earlier
        // one, and the first NaN stops the loop and is returned.
        for (groupId in groups) {
            val map = ConversionTable.getDefault().getConversions(groupId) ?: continue
            result = convertChained(map, from, to, value)
            if (result.isNaN()) break
        }
        return result
    }

}
