/*
 * Tests whether a point lies below a polyline, where a larger y counts as below.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.Point3

class PolylineHitTester(private val points: Array<Point3>) {

    fun isBelowPolyline(target: Point3): Boolean {
        var lastVertex: Point3? = null
        val num = points.size
        for (i in 0 until num) {
            val vertex = points[i]
            if (lastVertex != null) {
                if (target.x >= lastVertex.x && target.x <= vertex.x) {
                    // Interpolates on a segment containing target.x; for example, the segment
                    // (0,10)-(10,30) gives y 20 at x 5, so a target y of 25 is below. Only
                    // segments whose x increases can match.
                    val y = lastVertex.y + (target.x - lastVertex.x) * (vertex.y - lastVertex.y) / (vertex.x - lastVertex.x)
                    if (target.y > y) {
                        return true
                    }
                }
            }
            lastVertex = vertex
        }
        return false
    }
}
