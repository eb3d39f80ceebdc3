/*
 * Holds a scale and a pan point for a landscape; the copy constructor and assign copy these values
 * field by field.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point3

class LandscapeTransform {
    @JvmField
    var scale: Float = 1f

    /**
     * Translation point.
     */
    var pan: Point3 = Point3(0f, 0f)

    constructor() {
    }

    constructor(source: LandscapeTransform) {
        assign(source)
    }

    /**
     * Writes x and y into this object's own pan instead of sharing t's Point3, so a later change
     * to one pan does not affect the other.
     */
    fun assign(t: LandscapeTransform) {
        pan.x = t.pan.x
        pan.y = t.pan.y
        scale = t.scale
    }

    override fun toString(): String {
        return "scale=" + scale + ", pan=" + pan.x + ", " + pan.y
    }
}
