/*
 * Holds a polygon as flat x, y pairs turned into floats, works out its axis-aligned bounding
 * rectangle once at construction, and tests points by casting a ray under the even-odd rule.
 */
package geometry

import rs.lib.mp.pixi.Rectangle

/**
 * A polygon given as x, y pairs, with its bounding rectangle; contains() tests a point by the
 * even-odd rule.
 */
class PolygonBounds(coordinates: DoubleArray) {
    private val points = FloatArray(coordinates.size) { coordinates[it].toFloat() }

    val bounds: Rectangle?

    init {
        // Fewer than two numbers give no point and so no bounds; the loop below skips an odd
        // trailing number.
        if (points.size < 2) {
            bounds = null
        } else {
            var minX = points[0]
            var maxX = points[0]
            var minY = points[1]
            var maxY = points[1]
            var i = 2
            while (i + 1 < points.size) {
                minX = minOf(minX, points[i]); maxX = maxOf(maxX, points[i])
                minY = minOf(minY, points[i + 1]); maxY = maxOf(maxY, points[i + 1])
                i += 2
            }
            bounds = Rectangle(minX, minY, maxX - minX, maxY - minY)
        }
    }

    fun contains(x: Float, y: Float): Boolean {
        // With no points n is 0, the loop never runs and every point is outside.
        val n = points.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = points[2 * i]; val yi = points[2 * i + 1]
            val xj = points[2 * j]; val yj = points[2 * j + 1]
            // An edge counts when it straddles y and crosses right of x; the straddle test skips
            // horizontal edges, so the division never divides by zero. For the square
            // (0,0),(2,0),(2,2),(0,2) and point (1,1), only the edge at x=2 counts, so the point
            // is inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }
}
