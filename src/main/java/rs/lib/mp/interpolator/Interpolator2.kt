/*
 * Maps an x value to a y value by finding the two neighbouring key points around it and letting
 * doInterpolate blend their y values with a fraction t. The search starts from the segment found
 * by the previous call, so nearby x values take only a few steps.
 */
package rs.lib.mp.interpolator

/**
 * Interpolates between values placed at ascending x positions.
 * Subclasses provide the actual blending in [doInterpolate].
 */
open class Interpolator2(input: Array<KeyPoint>) {
    lateinit var xVector: ArrayList<Float>
        protected set
    lateinit var yVector: ArrayList<Any>
        protected set
    protected var index: Int = 0

    init {
        setInput(input)
    }

    operator fun get(x: Float): Any {
        // Walk from the cached index until x lies between xVector[i - 1] and xVector[i]
        var i = index
        var a = xVector[i]
        while (x < a) {
            // Below the first key point, the first y is returned as is, with no extrapolation.
            if (i == 0) {
                return yVector[i]
            }
            i--
            index = i
            a = xVector[i]
        }
        val n = xVector.size
        while (x >= a) {
            i++
            if (i == n) {
                return yVector[n - 1]
            }
            a = xVector[i]
            index = i - 1
        }
        // Here xVector[i] is the first x greater than the input, so stepping back gives a0 <= x
        // and t in [0, 1). Example: xs 0, 10, 20 with x 15 give a0 10, a 20, t 0.5.
        i--
        val a0 = xVector[i]
        val y0 = yVector[i]
        val y1 = yVector[i + 1]
        val d = x - a0
        val t = d / (a - a0)
        return doInterpolate(t, y0, y1)
    }

    fun setInput(input: Array<KeyPoint>) {
        xVector = ArrayList()
        yVector = ArrayList()
        for (a in input) {
            xVector.add(a.x)
            yVector.add(a.y)
        }
        index = xVector.size / 2
    }

    protected open fun doInterpolate(t: Float, y0: Any, y1: Any): Any {
        throw IllegalStateException("nothing returned")
    }
}
