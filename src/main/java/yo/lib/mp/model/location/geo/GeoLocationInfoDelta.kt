/*
 * Holds one flag, all, which starts false; @JvmField exposes it as a field.
 */
package yo.lib.mp.model.location.geo

class GeoLocationInfoDelta {
    @JvmField
    var all = false
}
