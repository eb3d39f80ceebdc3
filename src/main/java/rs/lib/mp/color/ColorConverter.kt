/*
 * Converts between packed 0xRRGGBB ints and HslColor on a 0..1 scale. rgbToHsl writes into and
 * returns the caller's HslColor, so one instance can be reused; hslToRgb returns RGB without
 * alpha, passing its channel levels through ExpFunctions.
 */
package rs.lib.mp.color

import math.ExpFunctions
object ColorConverter {


    @JvmStatic
    fun rgbToHsl(color: Int, hsl: HslColor): HslColor {

        var minChannel: Int
        var maxChannel: Int
        val red = (color shr 16 and 0xff).toFloat()
        val green = (color shr 8 and 0xff).toFloat()
        val blue = (color and 0xff).toFloat()
        if (red > green) {
            maxChannel = red.toInt()
            minChannel = green.toInt()
        } else {
            minChannel = red.toInt()
            maxChannel = green.toInt()
        }
        if (blue > maxChannel) {
            maxChannel = blue.toInt()
        } else if (blue < minChannel) {
            minChannel = blue.toInt()
        }
        val c = maxChannel - minChannel

        /**
         * Lightness
         */
        val l = maxChannel / 255f
        // Lightness is the largest channel over 255, so pure red and white both get 1; saturation
        // below is the spread c over that largest channel.
        hsl.lightness = l


        /**
         * Saturation
         */
        hsl.saturation = if (maxChannel == 0) 0f else c / maxChannel.toFloat()


        /**
         * Hue
         */
        val hi: Float = if (c == 0) {
            // Grey (c = 0) gives hi 0 and so hue 0; otherwise hi turns a channel difference into
            // degrees of a 60-degree sector.
            0f
        } else {
            60f / c
        }
        if (maxChannel == red.toInt()) {
            // Red largest with green below blue gives a negative term, lifted by 360 into range:
            // 0xFF0080 gives (60/255 × −128 + 360)/360 ≈ 0.916.
            if (green < blue) {
                hsl.hue = (hi * (green - blue) + 360f) / 360f
            } else {
                hsl.hue = hi * (green - blue) / 360f
            }
        } else if (maxChannel == green.toInt()) {
            hsl.hue = (hi * (blue - red) + 120f) / 360f
        } else if (maxChannel == blue.toInt()) {
            hsl.hue = (hi * (red - green) + 240f) / 360f
        } else {
            hsl.hue = 0f
        }

        return hsl
    }


    @JvmStatic
    fun hslToRgb(hsl: HslColor): Int {

        var c1 = Math.min(1f, hsl.lightness)
        var bi = c1 * 255

        var b1: Float = ExpFunctions.fromFloat(bi)


        val l = c1 / 1.0
        val s = hsl.saturation
        val s2 = 1.0 - s
        val c2 = s2 * l * 255
        var b2: Float = ExpFunctions.fromDouble(c2)


        // b1 is the level of the strongest channel and b2 of the weakest; db is their gap over
        // 255.
        var db = (b1 - b2) / 255f
        val hslH = hsl.hue
        var r = 0
        var g = 0
        var b = 0;
        // Hue is split into six sectors; values below zero fall into the second one
        if (hslH >= 0f && hslH <= 0.16666667f) {
            r = b1.toInt()
            // 1530 is 6 × 255, so across a sector of width 1/6 the moving term spans db × 255 = b1
            // − b2, rising from b2 here and falling from b1 in alternate sectors.
            g = ExpFunctions.fromFloat((hslH - 0) * db * 1530 + b2).toInt()
            b = b2.toInt()

        } else if (hslH <= 0.33333334f) {
            r = ExpFunctions.fromFloat(-((hslH - 0.16666667f) * db) * 1530 + b1).toInt()
            g = b1.toInt()
            b = b2.toInt()

        } else if (hslH <= 0.5) {
            r = b2.toInt()
            g = b1.toInt()
            b = ExpFunctions.fromFloat((hslH - 0.33333334f) * db * 1530 + b2).toInt()

        } else if (hslH <= 0.6666667f) {
            r = b2.toInt()
            g = ExpFunctions.fromFloat(-((hslH - 0.5f) * db) * 1530 + b1).toInt()
            b = b1.toInt()

        } else if (hslH <= 0.8333333f) {
            r = ExpFunctions.fromFloat((hslH - 0.6666667f) * db * 1530 + b2).toInt()
            g = b2.toInt()
            b = b1.toInt()

        } else if (hslH <= 1.0) {
            r = b1.toInt()
            g = b2.toInt()
            b = ExpFunctions.fromFloat(-((hslH - 0.8333333f) * db) * 1530 + b1).toInt()

        }
        // A hue above 1.0 matches no branch and yields 0.
        return (r shl 16) + (g shl 8) + b
    }
}
