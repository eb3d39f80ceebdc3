/*
 * Holds a two-component float vector in a private array. Most arithmetic (plus, minus, times, div,
 * the scalar variants, rotated and transform) returns new instances. rotate, normalize, set and
 * the x and y setters change this instance in place. transform reads a Matrix2 as two columns,
 * matching Matrix2.createRotation. The same pair also serves as a numeric range from x to y for
 * start, end, center and random.
 */
package app.render

import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vector2 {
    private val values: FloatArray

    var x: Float
        get() = this.values[0]
        set(x) {
            this.values[0] = x
        }

    var y: Float
        get() = this.values[1]
        set(y) {
            this.values[1] = y
        }

    /**
     * Puts the same value in both components: Vector2(3f) is (3, 3).
     */
    constructor(x: Float) {
        this.values = FloatArray(2)
        this.values[0] = x
        this.values[1] = x
    }

    constructor(x: Float, y: Float) {
        values = FloatArray(2)
        values[0] = x
        values[1] = y
    }

    /**
     * Copies the two components into a fresh array, so the two vectors do not share storage
     * afterwards.
     */
    constructor(copy: Vector2) {
        values = FloatArray(2)
        values[0] = copy.values[0]
        values[1] = copy.values[1]
    }

    constructor() {
        values = FloatArray(2)
    }

    /**
     * A zero scalar gives infinities or NaN under float rules; it does not throw.
     */
    operator fun div(scalar: Float): Vector2 {
        return Vector2(this.values[0] / scalar, this.values[1] / scalar)
    }

    /**
     * Computes (m0*x + m2*y, m1*x + m3*y). With Matrix2.createRotation(90f) and (1, 0), the result
     * is about (0, 1).
     */
    fun transform(m: Matrix2): Vector2 {
        return Vector2(
            m.getComponent(0) * x + m.getComponent(2) * y,
            m.getComponent(1) * x + m.getComponent(3) * y
        )
    }

    /**
     * Vectors count as equal when x and y each differ by at most 1e-6.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Vector2 || abs((
                x - other.x
            )) > 1.0E-6f || abs((
                y - other.y
            )) > 1.0E-6f
        ) {
            return false
        }
        return true
    }

    /**
     * Rotates a copy, so this vector is unchanged. rotate is the in-place form.
     */
    fun rotated(degrees: Float): Vector2 {
        val result: Vector2 = copy()
        result.rotate(degrees)
        return result
    }

    fun minusScalar(scalar: Float): Vector2 {
        return Vector2(this.values[0] - scalar, this.values[1] - scalar)
    }

    operator fun minus(v: Vector2): Vector2 {
        return Vector2(
            this.values[0] - v.values[0],
            this.values[1] - v.values[1]
        )
    }

    /**
     * Scales by one over the length in place. A zero vector makes tmp infinite, and both
     * components become NaN.
     */
    fun normalize() {
        val tmp: Float = 1.0f / sqrt((this.values[0] * this.values[0]) + (this.values[1] * this.values[1]))
        values[0] = values[0] * tmp
        values[1] = values[1] * tmp
    }

    fun plusScalar(scalar: Float): Vector2 {
        return Vector2(this.values[0] + scalar, this.values[1] + scalar)
    }

    operator fun plus(v: Vector2): Vector2 {
        return Vector2(
            this.values[0] + v.values[0],
            this.values[1] + v.values[1]
        )
    }

    fun rotate(degrees: Float) {
        // degrees to radians
        val rad: Double = (0.017453292f * degrees).toDouble()
        val sn: Float = sin(rad).toFloat()
        val cs: Float = cos(rad).toFloat()
        // The old x is kept because values[0] is overwritten before the new y is computed from it.
        // For example, 90 degrees turns (1, 0) into about (0, 1).
        val tempX: Float = values[0]
        values[0] = tempX * cs - (values[1] * sn)
        values[1] = (tempX * sn) + (values[1] * cs)
    }

    operator fun times(scalar: Float): Vector2 {
        return Vector2(values[0] * scalar, values[1] * scalar)
    }

    fun copy(): Vector2 {
        return Vector2(this.values[0], this.values[1])
    }

    /**
     * Sums the component products: (1, 2) dot (3, 4) = 3 + 8 = 11.
     */
    fun dot(b: Vector2): Float {
        return (this.x * b.x) + (this.y * b.y)
    }

    fun getComponent(i: Int): Float {
        return values[i]
    }

    /**
     * Returns the backing array itself, so writes to it change this vector.
     */
    fun getValues(): FloatArray {
        return values
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(values)
    }

    /**
     * Gives the same result as the times operator with a Float.
     */
    fun timesScalar(scalar: Float): Vector2 {
        return Vector2(this.values[0] * scalar, this.values[1] * scalar)
    }

    override fun toString(): String {
        return "x:" + this.x + " y:" + this.y
    }

    // Used as a range from x to y (a speed range, an x range...).

    fun set(x: Float, y: Float) {
        // Overwrites both components in place. This is also how a range is reset.
        values[0] = x
        values[1] = y
    }

    fun start(): Float = x

    fun end(): Float = y

    /**
     * Midpoint of the range: (2, 6) gives 4.
     */
    fun center(): Float = (x + y) / 2

    /** A random value between x and y. */
    fun random(): Float = x + (y - x) * Math.random().toFloat()
}
