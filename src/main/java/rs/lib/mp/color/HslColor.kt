/*
 * Holds hue, saturation and lightness as floats; only the constructor clamps them to 0..1, while
 * later property assignments are stored unchanged.
 */
package rs.lib.mp.color

import app.util2.AngleUtils
import kotlin.math.max
import kotlin.math.min

class HslColor(hue: Float = 0f, saturation: Float = 0f, lightness: Float = 0f) {

    var hue: Float = max(0f, min(1f, hue))
    var saturation: Float = max(0f, min(1f, saturation))
    var lightness: Float = max(0f, min(1f, lightness))

    override fun toString(): String {
        return "h=" + AngleUtils.format(hue, 3) + ", s=" + AngleUtils.format(saturation, 3) + ", " +
                "l=" + AngleUtils.format(lightness, 3)
    }


}
