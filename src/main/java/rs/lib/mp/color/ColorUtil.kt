/*
 * Works on colours packed as 0xRRGGBB ints: each method pulls the channel bytes out with shifts
 * and masks, combines them in float or integer arithmetic, and packs the result back with shl and
 * addition. Apart from withAlpha, the combining methods build their result from the three channels
 * alone, so an input alpha byte is not carried through.
 */
package rs.lib.mp.color

import app.core2.logError
import random.RandomSource
import app.util2.TextUtils2
import kotlin.math.min
import kotlin.math.round

object ColorUtil {


    @JvmStatic
    fun withAlpha(color: Int, alpha: Float = 1f): Int {
        // The alpha byte is added, not or-ed, so color should have an empty top byte; alpha 0.5
        // gives 127, i.e. 0x7F000000 + color.
        val alphaChannel = (alpha * 255).toInt()
        return (alphaChannel shl 24) + color
    }


    @JvmStatic
    fun toHexString(color: Int): String? {
        // -1 returns null; any other value goes to TextUtils2 with a width of 6 after a '#'.
        return if (color != -1) {
            "#" + TextUtils2.toHexNonNull(color.toLong(), 6)
        } else {
            null
        }
    }


    fun parseHexColor(str: String?, defaultColor: Int): Int {
        if (str == null) {
            return defaultColor
        }
        var s = str
        // Strips at most one leading '#' or '0x'; exactly six characters must remain, so '#ff8000'
        // gives 0xFF8000 and 'fff' gives defaultColor.
        if (s.indexOf("#") == 0) {
            s = s.substring(1)
        } else if (s.indexOf("0x") == 0) {
            s = s.substring(2)
        }
        if (s.length != 6) {
            return defaultColor
        }
        // Non-hex characters give defaultColor; six hex digits can never be -1, so that check never
        // fires.
        val c = s.toIntOrNull(16) ?: return defaultColor
        return if (c != -1) c else defaultColor
    }


    @JvmStatic
    fun scaleColor(color: Int, factor: Float): Int {
        // Each channel is scaled, rounded and capped at 255 on its own; factor 1.5 turns 128 into
        // 192 but 192 into 255.
        val r: Int = min(255, round(factor * (color shr 16 and 0xFF)).toFloat().toInt()).shl(16)
        val g: Int = min(255, round(factor * (color shr 8 and 0xFF)).toFloat().toInt()).shl(8)
        val b: Int = min(255, round(factor * (color and 0xFF)).toFloat().toInt())
        return r + g + b
    }

    @JvmStatic
    fun applyAlphaCover(color: Int, alpha: Float, covering: Int): Int {
        var alphaCustom = alpha
        if (alphaCustom < 0f) {
            logError("ColorUtil.applyAlphaCover() alpha out of range, alpha=$alphaCustom")
            alphaCustom = 0f
        }
        if (alphaCustom > 1f) {
            logError("ColorUtil.applyAlphaCover() alpha out of range, alpha=$alphaCustom")
            alphaCustom = 1f
        }
        // A linear mix truncated toward zero: alpha 0.25 of a 255 covering channel over 0 gives
        // 63.
        val beta = 1 - alphaCustom
        val cr = (alphaCustom * (covering shr 16 and 0xff) + beta * (color shr 16 and 0xff)).toInt()
        val cg = (alphaCustom * (covering shr 8 and 0xff) + beta * (color shr 8 and 0xff)).toInt()
        val cb = (alphaCustom * (covering and 0xff) + beta * (color and 0xff)).toInt()
        return (cr shl 16) + (cg shl 8) + cb
    }


    @JvmStatic
    fun applyBrightness2(color: Int, br: Float): Int {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        val ir: Int
        val ig: Int
        val ib: Int
        // Non-positive br scales channels by 1 + br, so −0.5 halves them; br below −1 is only
        // logged. Positive br adds br × 255 to every channel, capped at 255.
        if (br <= 0) {
            val multiplier = 1 + br
            if (br < -1) {
                logError("applyBrightness(), unexpected br value, br < -1, br=$br")
            }
            ir = min(255, round(multiplier * r).toFloat().toInt())
            ig = min(255, round(multiplier * g).toFloat().toInt())
            ib = min(255, round(multiplier * b).toFloat().toInt())
        } else {
            val add = br * 255
            ir = min(255f, add + r).toInt()
            ig = min(255f, add + g).toInt()
            ib = min(255f, add + b).toInt()
        }
        return (ir shl 16) + (ig shl 8) + ib
    }


    fun getRed(color: Int): Int {
        return color shr 16 and 0xff
    }


    fun getGreen(color: Int): Int {
        return color shr 8 and 0xff
    }


    fun getBlue(color: Int): Int {
        return color and 0xff
    }

    /**
     * Alpha compositing of [other] over [color], using the alpha channel of [other].
     */
    @JvmStatic
    fun blend(color: Int, other: Int): Int {
        val alphaChannel = other shr 24 and 0xff
        // Integer arithmetic truncates; alpha 0 keeps color, 255 gives other, and the result has
        // no alpha byte.
        val beta = 255 - alphaChannel
        val cr = (alphaChannel * (other shr 16 and 0xff) + beta * (color shr 16 and 0xff)) / 255
        val cg = (alphaChannel * (other shr 8 and 0xff) + beta * (color shr 8 and 0xff)) / 255
        val cb = (alphaChannel * (other and 0xff) + beta * (color and 0xff)) / 255
        return (cr shl 16) + (cg shl 8) + cb
    }


    /**
     * The multiply blend mode multiplies the numbers corresponding to each component of the pixels of one color with the values in the pixels of another color.
     */
    @JvmStatic
    fun multiply(color: Int, other: Int): Int {
        // Products are divided by 255 and truncated: 0x80 with 0x80 gives 64, and white leaves the
        // other colour unchanged.
        val nr = (color shr 16 and 0xff) * (other shr 16 and 0xff) / 255
        val ng = (color shr 8 and 0xff) * (other shr 8 and 0xff) / 255
        val nb = (color and 0xff) * (other and 0xff) / 255
        return (nr shl 16) + (ng shl 8) + nb
    }


    @JvmStatic
    fun luminance(color: Int): Float {
        val r = (color shr 16 and 0xff).toFloat()
        val g = (color shr 8 and 0xff).toFloat()
        val b = (color and 0xff).toFloat()
        // The weights sum to 1, so white yields about 1.0 and black 0.
        val l = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        return l
    }


    @JvmStatic
    fun interpolate(color: Int, other: Int, ratio: Float): Int {
        var ratioCustom = ratio
        if (ratioCustom < 0f) {
            ratioCustom = 0f
        }
        if (ratioCustom > 1f) {
            ratioCustom = 1f
        }
        val r1 = color shr 16 and 0xff
        val g1 = color shr 8 and 0xff
        val b1 = color and 0xff
        val r2 = other shr 16 and 0xff
        val g2 = other shr 8 and 0xff
        val b2 = other and 0xff
        // Ratio is clamped to 0..1 first; results truncate, so halfway from 0 to 255 gives 127.
        val nr = (r1 + ratioCustom * (r2 - r1)).toInt()
        val ng = (g1 + ratioCustom * (g2 - g1)).toInt()
        val nb = (b1 + ratioCustom * (b2 - b1)).toInt()
        return (nr shl 16) + (ng shl 8) + nb
    }

    fun pickRandom(colors: IntArray): Int {
        // The fraction times the size is truncated to an index; an empty array gives index 0 and
        // the access throws.
        val index: Int = (RandomSource.instance.nextFraction() * colors.size).toInt()
        return colors[index]
    }
}
