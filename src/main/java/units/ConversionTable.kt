/*
 * Builds a table of unit conversion groups in NestedCache. Each group id maps unit ids either to
 * the string "base" or to a Converter. A value moves between two units of one group by going into
 * the base unit with toBase and out with fromBase. getDefault creates the instance, and its init
 * fills the cache. The lazy groups index, read from that cache, tells which groups hold a unit id.
 */
package units

import app.core2.logError

class ConversionTable private constructor() {

    /**
     * Inverted index from unit id to the ids of every group that holds it; for example "mm" and
     * "in" each list both rain_rate and pressure. It is built on first use from what the cache
     * holds at that moment, so a group added later is not seen.
     */
    private val groups = lazy {
        val result = HashMap<String, MutableList<String>>()
        for (groupId in NestedCache.getCache().keys) {
            val map = checkNotNull(NestedCache.getCache()[groupId]) as Map<String, Any>
            for (unitId in map.keys) {
                var list = result.getOrPut(unitId) { ArrayList() }
                list.add(groupId as String)
            }
        }
        result
    }

    init {
        // A second construction only logs, and every group below is written again.
        if (instance != null) {
            logError("UnitMap() called for the second time")
        }
        run {
            val map = HashMap<String, Any>()
            map["c"] = "base"
            val converter = object : Converter {

                override fun toBase(value: Double): Double {
                    // Fahrenheit to Celsius: 212 gives (212 - 32) / 1.8 = 100.
                    return (value - 32.0f) / 1.8f.toDouble()
                }

                override fun fromBase(value: Double): Double {
                    return value * 1.8f.toDouble() + 32.0f.toDouble()
                }
            }
            map.put("f", converter)

            NestedCache.getCache().put("temperature", map)
        }

        run {
            val converterFactory = Companion
            val map = HashMap<String, Any>()
            map["m"] = "base"
            // Each factor is the number of metres in one unit, so 2 km becomes 2 * 1000 = 2000 m.
            map["km"] = converterFactory.newLinearConverter(1000.0)
            map["foot"] = converterFactory.newLinearConverter(0.3048.toDouble())
            map["mile"] = converterFactory.newLinearConverter(1609.3441247940063)
            NestedCache.getCache()["distance"] = map
        }

        run {
            val converterFactory = Companion
            val map = HashMap<String, Any>()
            map["mm"] = "base"
            map["in"] = converterFactory.newLinearConverter(25.399999618530273)
            NestedCache.getCache()["rain_rate"] = map
        }

        run {
            val converterFactory = Companion
            val map = HashMap<String, Any>()
            map["mps"] = "base"
            // The base is metres per second, so 36 kph becomes 36 / 3.6 = 10 mps.
            map["kph"] = converterFactory.newLinearConverter(1.0 / 3.6.toDouble())
            map["mph"] = converterFactory.newLinearConverter(0.44704003228081596)
            map["knot"] = converterFactory.newLinearConverter(0.5144444444444445)
            // Beaufort only converts out of the base; its toBase returns 0 for every input.
            map["beaufort"] = converterFactory.newBeaufortConverter()
            NestedCache.getCache()["wind_speed"] = map
        }

        run {
            val converterFactory = Companion
            val map = HashMap<String, Any>()
            map["mbar"] = "base"
            // 760 mm becomes 760 * 1.3332239 ≈ 1013.25 mbar. Both mbar and hpa are marked base, so
            // converting between them returns the value unchanged.
            map["mm"] = converterFactory.newLinearConverter(1.3332239)
            map["hpa"] = "base"
            map["in"] = converterFactory.newLinearConverter(33.8638875405411)
            NestedCache.getCache()["pressure"] = map
        }
    }

    private fun getGroups(): Map<String, List<String>> {
        return groups.value
    }

    /**
     * Returns null when no group holds unitId.
     */
    fun getGroupsFor(unitId: String): List<String>? {
        return getGroups()[unitId]
    }

    /**
     * Returns the unit map of the group, or null for an unknown group id.
     */
    fun getConversions(id: String): Map<String, Any>? {
        return NestedCache.getCache()[id] as Map<String, Any>?
    }

    /**
     * toBase turns a value in the owning unit into the group's base unit, and fromBase turns it
     * back.
     */
    interface Converter {
        fun toBase(value: Double): Double

        fun fromBase(value: Double): Double
    }

    companion object {

        private var instance: ConversionTable? = null

        @JvmStatic
        fun getDefault(): ConversionTable {
            // The instance is stored only after its constructor returns, so the check in init sees
            // null the first time.
            var result = instance
            if (result == null) {
                result = ConversionTable()
                instance = result
            }
            return result
        }

        private fun newLinearConverter(factor: Double): Any {
            return object : Converter {

                override fun toBase(value: Double): Double {
                    // Multiplying by factor means factor is the number of base units in one of
                    // this unit.
                    return value * factor
                }

                override fun fromBase(value: Double): Double {
                    return value / factor
                }
            }
        }

        private fun newBeaufortConverter(): Converter {
            return object : Converter {

                override fun toBase(value: Double): Double {
                    return 0.0
                }

                override fun fromBase(value: Double): Double {
                    // one knot = 0.5144445 m/s
                    val speedKnots = value / 0.5144445f
                    // Speeds below one knot map to force 0; from one knot up to 3 knots is
                    // force 1.
                    if (speedKnots < 1) return 0.0
                    // Each bound is inclusive: 10 m/s is about 19.4 knots, which fails the 15 test
                    // and passes the 21 test, giving force 5.
                    if (speedKnots <= 3) return 1.0
                    if (speedKnots <= 6) return 2.0
                    if (speedKnots <= 10) return 3.0
                    if (speedKnots <= 15) return 4.0
                    if (speedKnots <= 21) return 5.0
                    if (speedKnots <= 27) return 6.0
                    if (speedKnots <= 33) return 7.0
                    if (speedKnots <= 40) return 8.0
                    if (speedKnots <= 47) return 9.0
                    if (speedKnots <= 55) return 10.0
                    if (speedKnots <= 63) return 11.0
                    return 12.0
                }
            }
        }

    }

}
