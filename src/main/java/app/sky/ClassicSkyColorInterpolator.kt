package app.sky

import rs.lib.mp.interpolator.Interpolator

/** The sky gradient for a sun elevation in degrees, from SkyColorTable. */
class ClassicSkyColorInterpolator : Interpolator(SkyColorTable.createInterpolators()) {
    fun interpolate(sunElevation: Float): Any = get(sunElevation)
}
