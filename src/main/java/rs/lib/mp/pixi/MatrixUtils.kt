package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

/**
 * 2x3 matrices are row-major in 6 floats: indices 0..2 are row 0, 3..5 are row 1, so 2 and 5 hold
 * the translation.
 */
object MatrixUtils {

    fun createIdentity3(): FloatArray {
        return floatArrayOf(
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f
        )
    }

    fun createIdentity4(): FloatArray {
        return floatArrayOf(
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        )
    }

    /**
     * Set a 2x3 matrix in-place to the identity matrix. The matrix must have at least 6 elements;
     * an argument outside this range will result in an out of bound error.
     *
     *  @param m The matrix.
     */
    fun setIdentity(m: FloatArray) {
        m[0] = 1f
        m[1] = 0f
        m[2] = 0f
        m[3] = 0f
        m[4] = 1f
        m[5] = 0f
    }

    /**
     * Column-major 4x4 product, r = lhs * rhs. Each column of r is finished only after all of lhs
     * and that column of rhs are read, so r may be rhs but not lhs.
     */
    fun multiply(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (i in 0..3) {
            val rhs_i = rhs[i * 4]
            var r_i0 = lhs[0] * rhs_i
            var r_i1 = lhs[1] * rhs_i
            var r_i2 = lhs[2] * rhs_i
            var r_i3 = lhs[3] * rhs_i
            for (j in 1..3) {
                val rhs_i_j = rhs[i * 4 + j]
                r_i0 += lhs[j * 4 + 0] * rhs_i_j
                r_i1 += lhs[j * 4 + 1] * rhs_i_j
                r_i2 += lhs[j * 4 + 2] * rhs_i_j
                r_i3 += lhs[j * 4 + 3] * rhs_i_j
            }
            r[i * 4 + 0] = r_i0
            r[i * 4 + 1] = r_i1
            r[i * 4 + 2] = r_i2
            r[i * 4 + 3] = r_i3
        }
    }

    /*
     * Counter-clockwise rotate matrix.
     */
    fun rotate(m: FloatArray, s: Float, c: Float) {
        // All six values are read before any write, since each new row needs both old rows.
        val m00 = m[0]
        val m10 = m[3]
        val m01 = m[1]
        val m11 = m[4]
        val m02 = m[2]
        val m12 = m[5]
        // Row 0 becomes c*row0 - s*row1 and row 1 becomes s*row0 + c*row1; with s=1, c=0 row 0
        // becomes minus old row 1.
        m[0] = m00 * c - m10 * s
        m[1] = m01 * c - m11 * s
        m[2] = m02 * c - m12 * s
        m[3] = m00 * s + m10 * c
        m[4] = m01 * s + m11 * c
        m[5] = m02 * s + m12 * c
    }

    fun scale(m: FloatArray, kx: Float, ky: Float) {
        val m00 = m[0]
        val m10 = m[3]
        val m01 = m[1]
        val m11 = m[4]
        val m02 = m[2]
        val m12 = m[5]
        // Row 0 takes kx and row 1 takes ky, in all three columns; e.g. translation (2, 3)
        // with kx=2, ky=5 becomes (4, 15).
        m[0] = m00 * kx
        m[1] = m01 * kx
        m[2] = m02 * kx
        m[3] = m10 * ky
        m[4] = m11 * ky
        m[5] = m12 * ky
    }

    /**
     * Set a 2x3 matrix values.
     *
     * @param m   The matrix.
     * @param m00 0-th row and 0-th column.
     * @param m10 1-st row and 0-th column.
     * @param m01 0-th row and 1-st column.
     * @param m11 1-st row and 1-st column.
     * @param m02 0-th row and 2-nd column.
     * @param m12 1-st row and 2-nd column.
     */
    fun setValues(m: FloatArray, m00: Float, m10: Float, m01: Float, m11: Float, m02: Float, m12: Float) {
        m[0] = m00
        m[3] = m10
        m[1] = m01
        m[4] = m11
        m[2] = m02
        m[5] = m12
    }

    /*
     * Skew matrix.
     */
    fun skew(m: FloatArray, x: Float, y: Float) {
        // Angles are in radians, as sin and cos expect.
        val s1 = sin(x)
        val c1 = cos(x)
        val s2 = sin(y)
        val c2 = cos(y)
        val m00 = m[0]
        val m10 = m[3]
        val m01 = m[1]
        val m11 = m[4]
        val m02 = m[2]
        val m12 = m[5]
        // Applies the same row mix to all three columns, so the translation column is skewed as
        // well.
        setValues(
            m,
            m00 * c2 - m10 * s1,
            m00 * s2 + m10 * c1,
            m01 * c2 - m11 * s1,
            m01 * s2 + m11 * c1,
            m02 * c2 - m12 * s1,
            m02 * s2 + m12 * c1
        )
    }

    /**
     * Transpose operation.
     *
     * @param mTrans  The transposed matrix.
     * @param offsetT Offset in the transposed matrix.
     * @param m       The matrix.
     * @param offsetM Offset in the matrix.
     */
    fun transpose(mTrans: FloatArray, offsetT: Int, m: FloatArray, offsetM: Int) {
        var i = 0
        while (i < 4) {
            // Reads the 16 floats from offsetM and writes the transposed 16 from offsetT; both
            // arrays need 16 elements past their offsets, and they must not overlap.
            val i4 = i * 4 + offsetM
            mTrans[i + offsetT] = m[i4]
            mTrans[i + 4 + offsetT] = m[i4 + 1]
            mTrans[i + 8 + offsetT] = m[i4 + 2]
            mTrans[i + 12 + offsetT] = m[i4 + 3]
            ++i
        }
    }

    fun translate(m: FloatArray, x: Float, y: Float) {
        // Adds to the translation column as it stands, without multiplying through the linear
        // part.
        m[2] += x
        m[5] += y
    }

    /**
     * Expands a row-major 2x3 into a row-major 4x4: rows 0 and 1 go to indices 0..3 and 4..7 with
     * z set to 0, translation to 3 and 7, and rows 2 and 3 become identity. All 16 entries are
     * written.
     */
    fun toMat4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = mat3[5]
        mat4[6] = 0f
        mat4[5] = mat3[4]
        mat4[4] = mat3[3]
        mat4[3] = mat3[2]
        mat4[2] = 0f
        mat4[1] = mat3[1]
        mat4[0] = mat3[0]
    }
}
