/*
 * Holds a mutable RELEASE flag that stays false until code sets it.
 */
package yo.lib.mp.model

object Version {
    @JvmField
    var RELEASE = false
}
