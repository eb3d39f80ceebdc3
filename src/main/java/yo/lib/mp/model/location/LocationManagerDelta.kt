/*
 * Flags of which parts of the location manager changed.
 */
package yo.lib.mp.model.location

class LocationManagerDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var selection = false
    @JvmField
    var recents = false
    @JvmField
    var lastGeoLocation = false
}
