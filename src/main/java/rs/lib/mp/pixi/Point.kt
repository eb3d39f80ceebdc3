/*
 * A 2D float point, changed in place, printed as [x, y].
 */
package rs.lib.mp.pixi

class Point(@JvmField var x: Float, @JvmField var y: Float) {
    override fun toString(): String = "[$x, $y]"
}
