package math

import app.util2.AngleUtils

/**
 * Maps this value from [x0, x1] onto [y0, y1], clamped to the target range.
 */
fun Float.mapRange(x0: Float, x1: Float, y0: Float, y1: Float): Float = AngleUtils.mapRange(this, x0, x1, y0, y1)
