package yo.lib.gl.effects.water.animated

import rs.lib.mp.color.ColorInterpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/**
 * Pond water: calm it is dark green; wind 20 turns it to a lighter, greyer green. One shared
 * instance, handed on as the class name.
 */
object WindToWaterColorInterpolatorForPond : ColorInterpolator(
    arrayOf(InterpolatorPoint(0f, 0x3d5a45), InterpolatorPoint(20f, 0x73897a))
)
