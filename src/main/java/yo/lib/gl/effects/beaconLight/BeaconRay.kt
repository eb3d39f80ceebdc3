package yo.lib.gl.effects.beaconLight

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setVisible

class BeaconRay
/**
 * beacon ray is drawn bottom image and trapezium ray with the bottom in the center of the image is casted from its vertices
 */(private val image: TextureSprite) {
    var vectorScale = 1f

    /**
     * angle in degrees to apply to ray image ray is casted to
     */
    private var angle = 0f

    private var rayLength = 400f
    private var rayFarHeight = 70f
    private var rayNearHeight = 5f

    fun setAngle(angle: Float) {
        this.angle = angle
        update()
    }

    fun setRayLength(rayLength: Float) {
        this.rayLength = rayLength
        update()
    }

    fun setRayFarHeight(rayFarHeight: Float) {
        this.rayFarHeight = rayFarHeight
        update()
    }

    fun setRayNearHeight(rayNearHeight: Float) {
        this.rayNearHeight = rayNearHeight
        update()
    }

    // The ray is hidden when its projected far x is within 2 units of the origin, where the
    // trapezium would collapse to a line.
    private fun update() {
        val rayPosition = getVertexPositions(angle, rayLength, rayNearHeight, rayFarHeight)
        image.setVisible(abs(rayPosition[0]) > 2)

        // Vertices 0 and 3 sit at the near end and 1 and 2 at the far end; XOFF and YOFF shift the
        // whole shape before vectorScale is applied.
        image.setVertex(0, XOFF * vectorScale, (rayPosition[2] + YOFF) * vectorScale)
        image.setVertex(1, (rayPosition[0] + XOFF) * vectorScale, (rayPosition[3] + YOFF) * vectorScale)
        image.setVertex(2, (rayPosition[0] + XOFF) * vectorScale, (rayPosition[4] + YOFF) * vectorScale)
        image.setVertex(3, XOFF * vectorScale, (rayPosition[1] + YOFF) * vectorScale)
    }

    companion object {
        /**
         * Projects the ray trapezium in perspective; returns far x, near top y, near bottom y,
         * far top y and far bottom y.
         */
        fun getVertexPositions(
            angle0: Float,
            rayLength: Float,
            rayNearHeight: Float,
            rayFarHeight: Float
        ): FloatArray {
            // Angle 0 points the ray straight at the viewer, so subtracting 90 degrees converts it
            // to a screen-plane angle; the sign flip reverses rotation.
            val ang = ((-angle0 - 90) * PI / 180).toFloat()
            val rx = cos(ang.toDouble()) * rayLength
            val ry = sin(ang.toDouble()) * rayLength

            val w = rayNearHeight // beam start width
            val w3D = rayFarHeight // beam end width

            val zFar = 500f
            val z = 0f

            var rayNearY = w / 2f
            val rayFarY = w3D / 2f
            // Depth of the far end: the sin component of the ray pushes it nearer or farther
            // around a base of 300.
            val rayFarX = (z + 200f + 100f + ry).toFloat()
            val rayFarZ = rayFarX + zFar

            val k2 = 0 + zFar
            // k2 equals zFar, so the near half height is left unscaled.
            rayNearY = rayNearY * zFar / k2
            // Perspective divide by distance from the eye; with angle 0 and length 400, ry is
            // -400, far z is 400, so far x is 0 and the far half height 35 scales to 43.75.
            val rayFarX2 = rx.toFloat() * zFar / rayFarZ
            val rayFarY2 = rayFarY * zFar / rayFarZ

            return floatArrayOf(rayFarX2, rayNearY, -rayNearY, -rayFarY2, rayFarY2)
        }
    }
}
