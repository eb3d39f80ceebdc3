package yo.lib.mp.model.radar

/**
 * Radar capabilities and when they were loaded (millis).
 */
class Capabilities(@JvmField val capabilitiesData: CapabilitiesData, @JvmField val timestamp: Long)
