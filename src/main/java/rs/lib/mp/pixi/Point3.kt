/*
 * Holds a mutable 3D float point; set and copyFrom overwrite its coordinates in place.
 */
package rs.lib.mp.pixi

/**
 * A mutable point.
 */
class Point3 @JvmOverloads constructor(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f) {

    /**
     * Changes only x and y; z keeps its value.
     */
    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun set(x: Float, y: Float, z: Float) {
        set(x, y)
        this.z = z
    }

    fun copyFrom(p: Point3) {
        set(p.x, p.y, p.z)
    }

    override fun toString(): String = "Point3(x=$x, y=$y, z=$z)"
}
