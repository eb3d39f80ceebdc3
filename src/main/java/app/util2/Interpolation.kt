/*
 * Stateless math helpers for easing and interpolation. A cubic Bezier easing curve with its ends
 * fixed at (0,0) and (1,1) is solved by bisecting its x polynomial for the curve parameter, then
 * evaluating y at that parameter. The other helpers cover lerp, clamping, smoothstep, modulo and a
 * parabola arc length.
 */
package app.util2

import app.render.Vector2
import kotlin.math.asinh
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Interpolation {

    // Finds the y value of the cubic Bezier curve at the given x by bisection.
    fun solveCubicBezier(b: Vector2, c: Vector2, x: Float): Float {
        // Near either end the fixed endpoint value is returned directly, and the search is
        // skipped.
        if (x > 0.999f) {
            return 1f
        }
        if (x < 0.001f) {
            return 0f
        }

        var x0 = 0f
        var x3 = 1f

        var mid = 0f
        // Twelve halvings narrow the parameter interval to 1/4096, assuming the x polynomial
        // increases with the parameter.
        for (i in 0 until 12) {
            mid = lerp(x0, x3, 0.5f)
            val r = bezierPoint(0f, b.x, c.x, 1f, mid)
            if (r < x) {
                x0 = mid
            } else {
                x3 = mid
            }
        }

        return bezierPoint(0f, b.y, c.y, 1f, mid)
    }

    // Length along the parabolic curve from 0 to x.
    fun curveValue(x: Float, width: Float, curveAmount: Float): Float {
        // Arc-length formula for a parabola; a flat curve (curveAmount of zero) has length x.
        if (curveAmount == 0f) {
            return x
        }
        return x * sqrt(1f + 4f * curveAmount * curveAmount * x * x / (width * width * (width * width)))/2f +
            width*width * asinh(2f * curveAmount * x / (width * width)) / (4f  * curveAmount)
    }



    private fun bezierPoint(s: Float, c1: Float, c2: Float, e: Float, x: Float): Float {
        val t = 1 - x
        // Bernstein form with x as the curve parameter and t as 1 - x; at x = 0.5 the four weights
        // are 0.125, 0.375, 0.375 and 0.125.
        return s * (t * t) * t + c1 * 3f * (t * t) * x + c2 * 3f * t * (x * x) + e * (x * x) * x
    }

    fun clamp(x: Float, a: Float, b: Float): Float {
        return min(max(x, a), b)
    }

    fun positiveModulo(n: Float, m: Float): Float {
        // Kotlin % keeps the sign of the dividend, so -1 % 3 gives -1, which is shifted up to 2.
        var mod = n % m
        if (mod < 0f) {
            mod += m
        }
        return mod
    }

    fun lerp(a: Float, b: Float, t: Float): Float {
        return a + (b - a)*t
    }

    fun inverseLerp(x: Float, a: Float, b: Float): Float {
        return clamp01((x - a)/(b - a))
    }

    fun clamp01(x: Float): Float {
        if (x > 1f) {
            return 1f
        } else if (x < 0f) {
            return 0f
        }
        return x
    }

    fun smoothstep(t: Float): Float {
        return t*t*(3f - 2f*t)
    }

    fun smoothstepRange(t: Float, tMin: Float, tMax: Float): Float {
        val x = clamp01((tMax - t)/(tMin - t))
        return x*x*(3f - 2f*x)
    }

    fun square(x: Float): Float {
        return x*x
    }
}
