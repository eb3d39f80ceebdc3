/*
 * Stores a 2x2 matrix as four floats in one array that doubles as x, y, z and w slots, so the same
 * storage is read as matrix entries, vectors or swizzles. The arithmetic methods work entry by
 * entry and return a new Matrix2. The setters and set methods change this instance in place.
 * createRotation lays out its entries for Vector2.transform, which reads entries 0 and 2 for the
 * new x and entries 1 and 3 for the new y.
 */
package app.render

import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Matrix2 {
    /**
     * Entries 0 and 1 form the first column (x, y) and entries 2 and 3 the second column (z, w),
     * matching how Vector2.transform reads them.
     */
    private val values: FloatArray

    constructor() {
        values = FloatArray(4)
    }

    /**
     * Puts t in all four entries: Matrix2(2f) prints x:2.0 y:2.0 z:2.0 w:2.0, with no zeros off
     * the diagonal.
     */
    constructor(t: Float) {
        values = FloatArray(4)
        values[0] = t
        values[1] = t
        values[2] = t
        values[3] = t
    }

    constructor(m0: Float, m1: Float, m2: Float, m3: Float) {
        values = FloatArray(4)
        values[0] = m0
        values[1] = m1
        values[2] = m2
        values[3] = m3
    }

    /**
     * The first vector becomes entries 0 and 1 and the second becomes entries 2 and 3, which are
     * the two columns used by Vector2.transform.
     */
    constructor(x: Vector2, y: Vector2) {
        values = FloatArray(4)
        values[0] = x.getComponent(0)
        values[1] = x.getComponent(1)
        values[2] = y.getComponent(0)
        values[3] = y.getComponent(1)
    }

    constructor(x: Vector3, t: Float) {
        values = FloatArray(4)
        values[0] = x.getComponent(0)
        values[1] = x.getComponent(1)
        values[2] = x.getComponent(2)
        values[3] = t
    }

    /**
     * Matrices count as equal when every entry differs by at most 1e-6, so small float rounding
     * still compares equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Matrix2
            || abs((
                values[0] - other.values[0]
            )) > 1.0E-6f
            || abs((
                values[1] - other.values[1]
            )) > 1.0E-6f
            || abs((
                values[2] - other.values[2]
            )) > 1.0E-6f
            || abs((
                values[3] - other.values[3]
            )) > 1.0E-6f
        ) {
            return false
        }
        return true
    }

    fun minusScalar(subtractor: Float): Matrix2 {
        return Matrix2(
            this.values[0] - subtractor,
            this.values[1] - subtractor,
            this.values[2] - subtractor,
            this.values[3] - subtractor
        )
    }

    fun plus(v: Matrix2): Matrix2 {
        return Matrix2(
            this.values[0] + v.values[0],
            this.values[1] + v.values[1],
            this.values[2] + v.values[2],
            this.values[3] + v.values[3]
        )
    }

    /**
     * Writes entries 0 and 1 through the x and y setters. z and w keep their values.
     */
    fun setXY(xy: Vector2) {
        this.x = xy.x
        this.y = xy.y
    }

    fun setXYZ(xyz: Vector3) {
        values[0] = xyz.x
        values[1] = xyz.y
        values[2] = xyz.z
    }

    /**
     * Writes only entries 0 and 2. Entries 1 and 3 are left as they were.
     */
    fun setXZ(xz: Vector2) {
        values[0] = xz.x
        values[2] = xz.y
    }

    fun setZW(zw: Vector2) {
        values[2] = zw.x
        values[3] = zw.y
    }

    fun timesScalar(mul: Float): Matrix2 {
        return Matrix2(
            this.values[0] * mul,
            this.values[1] * mul,
            this.values[2] * mul,
            this.values[3] * mul
        )
    }

    /**
     * Multiplies entry by entry, not row by column: Matrix2(1f, 2f, 3f, 4f) * Matrix2(2f) gives 2,
     * 4, 6, 8.
     */
    operator fun times(v: Matrix2): Matrix2 {
        return Matrix2(
            this.values[0] * v.values[0],
            this.values[1] * v.values[1],
            this.values[2] * v.values[2],
            this.values[3] * v.values[3]
        )
    }

    /**
     * The copy gets its own array, so later changes to either matrix do not reach the other.
     */
    fun copy(): Matrix2 {
        return Matrix2(this.values[0], this.values[1], this.values[2], this.values[3])
    }

    /**
     * i must be 0 to 3. Any other index throws ArrayIndexOutOfBoundsException from the array.
     */
    fun getComponent(i: Int): Float {
        return values[i]
    }

    /**
     * Returns the backing array itself, so writing into it changes this matrix.
     */
    fun getValues(): FloatArray {
        return values
    }

    var w: Float
        get() = this.values[3]
        set(w: Float) {
            this.values[3] = w
        }

    var x: Float
        get() = this.values[0]
        set(x: Float) {
            this.values[0] = x
        }

    val xY: Vector2
        get() = Vector2(this.x, this.y)

    val xYZ: Vector3
        get() = Vector3(this.x, this.y, this.z)

    val xZ: Vector2
        get() = Vector2(this.x, this.z)

    var y: Float
        get() = this.values[1]
        set(y: Float) {
            this.values[1] = y
        }

    // x and y swapped
    val yXZW: Matrix2
        get() = Matrix2(this.y, this.x, this.z, this.w)

    var z: Float
        get() = this.values[2]
        set(z: Float) {
            this.values[2] = z
        }

    val zW: Vector2
        get() = Vector2(this.z, this.w)

    override fun hashCode(): Int {
        return Arrays.hashCode(values)
    }

    fun setComponent(i: Int, c: Float) {
        values[i] = c
    }

    override fun toString(): String {
        return "x:" + this.x + " y:" + this.y + " z:" + this.z + " w:" + this.w
    }

    companion object {
        /**
         * Builds entries (cos, sin, -sin, cos). Through Vector2.transform this turns a vector the
         * same way Vector2.rotate does: 90 degrees maps (1, 0) to about (0, 1).
         */
        fun createRotation(rotation: Float): Matrix2 {
            // degrees to radians
            val rad: Double = (0.017453292f * rotation).toDouble()
            // sin and cos are computed in Double and narrowed back to Float, so a value such as
            // cos of 90 degrees comes out near zero rather than exactly zero.
            val sn: Float = sin(rad).toFloat()
            val cs: Float = cos(rad).toFloat()
            return Matrix2(cs, sn, -sn, cs)
        }
    }
}
