/*
 * Holds a three-component float vector in a private array. It can be built from one value, three
 * values, the first three entries of an array, or an RGB int scaled by 255. Operators return new
 * instances, while normalize and the y, z and yZ setters change this one in place. x has no
 * setter.
 */
package app.render

import rs.lib.mp.color.ColorUtil
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.sqrt

class Vector3 {
    private val values: FloatArray

    /**
     * Pairs x with z and skips y.
     */
    val xZ: Vector2
        get() = Vector2(this.x, this.z)

    val x: Float
        get() = this.values[0]

    var y: Float
        get() = this.values[1]
        set(y: Float) {
            this.values[1] = y
        }

    var z: Float
        get() = this.values[2]
        set(z: Float) {
            this.values[2] = z
        }

    /**
     * Setting yZ writes the given vector's x into y and its y into z. x is untouched.
     */
    var yZ: Vector2
        get() = Vector2(this.y, this.z)
        set(vector2: Vector2) {
            this.y = vector2.x
            this.z = vector2.y
        }

    constructor() {
        values = FloatArray(3)
    }

    constructor(x: Float) {
        values = FloatArray(3)
        values[0] = x
        values[1] = x
        values[2] = x
    }

    constructor(x: Float, y: Float, z: Float) {
        values = FloatArray(3)
        values[0] = x
        values[1] = y
        values[2] = z
    }

    /**
     * Reads only entries 0 to 2. A shorter array throws, and entries past index 2 are ignored.
     */
    constructor(copy: FloatArray) {
        values = FloatArray(3)
        values[0] = copy[0]
        values[1] = copy[1]
        values[2] = copy[2]
    }

    /**
     * Each channel from ColorUtil is divided by 255: a channel of 255 becomes 1.0 and 128 becomes
     * about 0.502.
     */
    constructor(rgb: Int) {
        values = FloatArray(3)
        values[0] = ColorUtil.getRed(rgb).toFloat() / 255.0f
        values[1] = ColorUtil.getGreen(rgb).toFloat() / 255.0f
        values[2] = ColorUtil.getBlue(rgb).toFloat() / 255.0f
    }

    fun getComponent(i: Int): Float {
        return values[i]
    }

    /**
     * A zero vector makes tmp infinite, and every component becomes NaN.
     */
    fun normalize() {
        val tmp: Float =
            1.0f / sqrt((values[0] * values[0]) + (values[1] * values[1]) + (values[2] * values[2]))
        values[0] = values[0] * tmp
        values[1] = values[1] * tmp
        values[2] = tmp * values[2]
    }

    operator fun plus(v: Vector3): Vector3 {
        return Vector3(
            values[0] + v.values[0],
            values[1] + v.values[1],
            values[2] + v.values[2]
        )
    }

    operator fun times(scalar: Float): Vector3 {
        return Vector3(values[0] * scalar, values[1] * scalar, values[2] * scalar)
    }

    /**
     * Multiplies component by component: (1, 2, 3) times (2, 0, 1) is (2, 0, 3). Only the Float
     * overload is an operator, so the * sign works with a scalar alone.
     */
    fun times(v: Vector3): Vector3 {
        return Vector3(
            values[0] * v.values[0],
            values[1] * v.values[1],
            values[2] * v.values[2]
        )
    }

    /**
     * Vectors count as equal when every component differs by at most 1e-6.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Vector3 || abs((
                values[0] - other.values[0]
            )) > 1.0E-6f || abs((
                values[1] - other.values[1]
            )) > 1.0E-6f || abs((
                values[2] - other.values[2]
            )) > 1.0E-6f
        ) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(values)
    }

    override fun toString(): String {
        return "x:" + values[0] + " y:" + values[1] + " z:" + values[2]
    }
}
