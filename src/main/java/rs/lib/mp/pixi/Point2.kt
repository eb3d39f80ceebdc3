/*
 * Mutable 2D float point, zero by default, overwritten in place by copyFrom.
 */
package rs.lib.mp.pixi

class Point2 {
    var x:Float
    var y:Float

    constructor() {
        x = 0f
        y = 0f
    }

    constructor(x:Float, y:Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom (ob:Point2) {
        this.x = ob.x
        this.y = ob.y
    }
}
