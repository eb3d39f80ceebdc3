package rs.lib.mp.gl.core

import app.render.Vector2

/**
 * Four floats for a shader's vec4 (the water's wind offset and ripple points: x1, y1, x0, y0).
 * Vector4(v) fills all four with v; xy and zw read and write the halves; times multiplies the
 * components one by one.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    val values = floatArrayOf(x, y, z, w)

    constructor(v: Float) : this(v, v, v, v)

    var w: Float
        get() = values[3]
        set(value) {
            values[3] = value
        }

    var xy: Vector2
        get() = Vector2(values[0], values[1])
        set(value) {
            values[0] = value.x
            values[1] = value.y
        }

    var zw: Vector2
        get() = Vector2(values[2], values[3])
        set(value) {
            values[2] = value.x
            values[3] = value.y
        }

    fun copy(): Vector4 = Vector4(values[0], values[1], values[2], values[3])

    operator fun times(v: Vector4): Vector4 =
        Vector4(values[0] * v.values[0], values[1] * v.values[1], values[2] * v.values[2], values[3] * v.values[3])

    override fun equals(other: Any?): Boolean = other is Vector4 && values.contentEquals(other.values)

    override fun hashCode(): Int = values.contentHashCode()
}
package rs.lib.mp.gl.core

import app.render.Matrix2

/**
 * Four floats x, y, z, w: the same thing as app.render.Matrix2, which is read either as a 2x2
 * matrix or as such a tuple (see the accessors in app/render/VectorAccessors.kt).
 */
typealias Vector4 = Matrix2
