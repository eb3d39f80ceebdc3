package rs.lib.mp.color

import app.ranges.ClampUtils
import app.util.FloatConverter
import kotlin.math.max
import kotlin.math.min

/**
 *     0, 1, 2 — red, green, blue
 *     3 — alpha
 *
 *     4, 5, 6 — red offset, green offset, blue offset,
 *     7 — alpha offset
 *
 *     Extended matrix
 *     0, 1, 2, 3 = multiply(a)
 *     4, 5, 6, 7 = add(b)
 *     rgb = rgb*a + b
 */
object ColorMatrixUtil {
    /**
     * Every matrix here has this many entries: four multipliers followed by four offsets.
     */
    private val VECTOR_SIZE = 8

    @JvmStatic
    fun identityMatrix() = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    // The other names that callers use for a new identity matrix, an offset and a product.
    @JvmStatic fun createIdentity() = identityMatrix()
    @JvmStatic fun create() = identityMatrix()
    @JvmStatic fun createMatrix() = identityMatrix()
    @JvmStatic fun internalSetOffsetFromInt(v: FloatArray, offset: Int, alpha: Float) = setOffsetFromInt(v, offset, alpha)
    @JvmStatic fun concat(v: FloatArray, m: FloatArray) { multiplyMatrices(v, m, v) }
    @JvmStatic fun fillColor(v: FloatArray, color: Int, blendColor: Int) = fillBlend(v, color, blendColor)

    /** Scales the alpha by factor; premultiplied scales the colour and its offsets too. */
    @JvmStatic
    fun applyAlphaFactor(v: FloatArray, factor: Float, premultiplied: Boolean) {
        v[3] *= factor
        v[7] *= factor
        if (premultiplied) {
            for (i in 0..2) {
                v[i] *= factor
                v[i + 4] *= factor
            }
        }
    }

    /**
     * @param color 0xffffff
     */
    @JvmStatic
    fun setColorFromInt(v: FloatArray, color: Int, alpha: Float = 1f) {
        v[0] = (color shr 16 and 0xff) / 255f
        v[1] = (color shr 8 and 0xff) / 255f
        v[2] = (color and 0xff) / 255f
        v[3] = alpha
        v[4] = 0f
        v[5] = 0f
        v[6] = 0f
        v[7] = 0f
    }

    /**
     * @param offset 0xffffff
     */
    @JvmStatic
    fun setOffsetFromInt(v: FloatArray, offset: Int, alpha: Float = 1f) {
        v[0] = 0f
        v[1] = 0f
        v[2] = 0f
        v[3] = alpha
        v[4] = (offset shr 16 and 0xff) / 255f
        v[5] = (offset shr 8 and 0xff) / 255f
        v[6] = (offset and 0xff) / 255f
        v[7] = 0f
    }

    fun copyMatrix(vSource: FloatArray, target: FloatArray?): FloatArray {
        // Without a target a new array is created, so the source is never changed unless it is
        // passed as target.
        var vResult = target ?: identityMatrix()
        vResult[0] = vSource[0]
        vResult[1] = vSource[1]
        vResult[2] = vSource[2]
        vResult[3] = vSource[3]
        vResult[4] = vSource[4]
        vResult[5] = vSource[5]
        vResult[6] = vSource[6]
        vResult[7] = vSource[7]
        return vResult
    }

    @JvmStatic
    fun premultiply(
        vSource: FloatArray,
        alpha: Float,
        premultiplyRgb: Boolean = false,
        target: FloatArray? = null
    ): FloatArray {
        // Without a target the source is changed in place.
        val vResult = target ?: vSource
        vResult[0] = vSource[0] * (if (premultiplyRgb) alpha else 1f)
        vResult[1] = vSource[1] * (if (premultiplyRgb) alpha else 1f)
        vResult[2] = vSource[2] * (if (premultiplyRgb) alpha else 1f)
        vResult[3] = alpha
        vResult[4] = vSource[4] * (if (premultiplyRgb) alpha else 1f)
        vResult[5] = vSource[5] * (if (premultiplyRgb) alpha else 1f)
        vResult[6] = vSource[6] * (if (premultiplyRgb) alpha else 1f)
        // The alpha offset is always scaled; rgb multipliers and offsets only when premultiplyRgb
        // is true.
        vResult[7] = vSource[7] * alpha
        return vResult
    }

    /**
     * @param color 0xffffff
     * @param strength - tint intensity
     *
     * strength = 0 - no tinting
     * strength = 1 - full colorization
     */
    fun setTintMatrix(v: FloatArray, color: Int, strength: Float): Unit {
        // At strength 0.5 with red 0xFF0000, each channel keeps half its value and red gains an
        // offset of 0.5.
        val st = max(0f, min(1f, strength))
        val r = (color shr 16 and 255).toFloat() / 255
        val g = (color shr 8 and 255).toFloat() / 255
        val b = (color and 255).toFloat() / 255
        val inverse = 1 - st
        v[0] = inverse
        v[1] = inverse
        v[2] = inverse
        v[3] = 1f
        v[4] = r * st
        v[5] = g * st
        v[6] = b * st
        v[7] = 0f
    }


    @JvmStatic
    fun multiplyMatrices(m1: FloatArray?, m2: FloatArray?, target: FloatArray? = null): FloatArray? {
        if (m2 == null) {
            return m1
        }
        if (m1 == null) {
            return m2
        }
        // Without a target the result overwrites m1, and a null input returns the other array
        // itself, not a copy.
        val m = target ?: m1
        m[0] = m1[0] * m2[0]
        m[1] = m1[1] * m2[1]
        m[2] = m1[2] * m2[2]
        m[3] = m1[3] * m2[3]
        // Offsets of m1 are scaled by m2's multipliers before adding m2's offsets, so m1 applies
        // first, then m2.
        m[4] = m1[4] * m2[0] + m2[4]
        m[5] = m1[5] * m2[1] + m2[5]
        m[6] = m1[6] * m2[2] + m2[6]
        m[7] = m1[7] * m2[3] + m2[7]
        return m
    }

    fun applyTransform(c: Int, ctv: FloatArray): Int {
        // Offsets are stored as fractions of 1 and scaled back to 0..255 here.
        val cr: Float = (c shr 16 and 255).toFloat().times(ctv[0]).plus(ctv[4] * 255)
        val cg: Float = (c shr 8 and 255).toFloat().times(ctv[1]).plus(ctv[5] * 255)
        val cb: Float = (c and 255).toFloat().times(ctv[2]).plus(ctv[6] * 255)
        // Each channel is rounded to the nearest integer before clamping to 255.
        return ((ClampUtils.clampTo(255, FloatConverter.toInt(Math.rint(cr.toDouble()).toFloat())) shl 16)
                + (ClampUtils.clampTo(255, FloatConverter.toInt(Math.rint(cg.toDouble()).toFloat())) shl 8)
                + ClampUtils.clampTo(255, FloatConverter.toInt(Math.rint(cb.toDouble()).toFloat())))
    }

    /**
     * @param backgroundColor solid color
     * @param blendColor color with alpha in the top byte
     */
    @JvmStatic
    fun fillBlend(v: FloatArray, backgroundColor: Int, blendColor: Int = 0xffffff, alpha: Float = 1f) {
        val blendAlpha = (blendColor shr 24 and 0xff) / 255f
        // The background is scaled by 1 - blendAlpha and the blend color added by blendAlpha,
        // matching ColorUtil.blend.
        val factor = (1 - blendAlpha) / 255f
        v[0] = (backgroundColor shr 16 and 0xff) * factor
        v[1] = (backgroundColor shr 8 and 0xff) * factor
        v[2] = (backgroundColor and 0xff) * factor
        v[3] = alpha
        // With the default blendColor 0xffffff the top byte is zero, so blendAlpha is 0 and only
        // the background remains.
        v[4] = (blendColor shr 16 and 0xff) * (blendAlpha / 255f)
        v[5] = (blendColor shr 8 and 0xff) * (blendAlpha / 255f)
        v[6] = (blendColor and 0xff) * (blendAlpha / 255f)
        v[7] = 0f
    }

    /** Lit by lightColor and glowing with glowColor (alpha in the top byte): as [fillBlend]. */
    @JvmStatic
    fun fillLight(v: FloatArray, lightColor: Int, glowColor: Int) = fillBlend(v, lightColor, glowColor)

    /**
     * Leaves alpha and offsets untouched.
     */
    fun setRgb(v: FloatArray, rgb: Int) {
        v[0] = ((rgb shr 16) and 255) / 255f
        v[1] = ((rgb shr 8) and 255) / 255f
        v[2] = ((rgb) and 255) / 255f
    }

    fun setRgbAlpha(v: FloatArray, rgb: Int, alpha: Float) {
        v[0] = ((rgb shr 16) and 255) / 255f
        v[1] = ((rgb shr 8) and 255) / 255f
        v[2] = ((rgb) and 255) / 255f
        v[3] = alpha
    }

    fun setIdentity(v: FloatArray, alpha: Float) {
        v[0] = 1f
        v[1] = 1f
        v[2] = 1f
        v[3] = alpha
        v[4] = 0f
        v[5] = 0f
        v[6] = 0f
        v[7] = 0f
    }

    // The colour operations of the town and scene parts, under the names their callers use.

    @JvmStatic
    fun newMatrix() = identityMatrix()

    /** Multiplies the colours by [color], keeping the alpha; the offsets are cleared. */
    @JvmStatic
    fun colorize(v: FloatArray, color: Int) = setColorFromInt(v, color, v[3])

    /** Paints fully in [color]. */
    @JvmStatic
    fun tint(v: FloatArray, color: Int) = setTintMatrix(v, color, 1f)

    /** Applies [m] after [v], into [v], which is returned. */
    @JvmStatic
    fun multiply(v: FloatArray, m: FloatArray): FloatArray {
        multiplyMatrices(v, m, v)
        return v
    }

    @JvmStatic
    fun multiplyColor(v: FloatArray, m: FloatArray): FloatArray = multiply(v, m)

    /** Multiplies the colours by [color], with full alpha and no offsets. */
    @JvmStatic
    fun setColor(v: FloatArray, color: Int) = setColorFromInt(v, color)
}
