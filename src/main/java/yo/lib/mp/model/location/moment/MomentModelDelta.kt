/*
 * Five flags that start false, plus a LocationDelta that stays null until set, all plain Java
 * fields.
 */
package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var weather = false
    @JvmField
    var day = false
    @JvmField
    var astro = false
    @JvmField
    var moment = false
    @JvmField
    var location: LocationDelta? = null
}
