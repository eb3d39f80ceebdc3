/*
 * Holds a landscape point whose x, y, z and scale stay NaN until set; the factories fill only the
 * coordinates they are given.
 */
package yo.lib.gl.stage.landscape

class LandscapePoint {

    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    var scale = Float.NaN

    companion object {
        @JvmStatic
        fun xz(x: Float, z: Float): LandscapePoint {
            val o = LandscapePoint()
            o.x = x
            o.z = z
            return o
        }

        @JvmStatic
        fun xyz(x: Float, y: Float, z: Float): LandscapePoint {
            val o = LandscapePoint()
            o.x = x
            o.y = y
            o.z = z
            return o
        }
    }
}
