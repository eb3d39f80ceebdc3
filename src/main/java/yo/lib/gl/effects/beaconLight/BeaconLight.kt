/*
 * Composes a lamp sprite and a ray sprite, shaped by BeaconRay, into a rotating beacon. tick
 * advances the angle, the ray geometry follows it, and the lamp's alpha fades with the cosine of
 * the angle. updateLight recolours both sprites from the stage's air colour and ctv, so ctvUpdated
 * must be called after ctv changes.
 */
package yo.lib.gl.effects.beaconLight

import app.core2.Config
import kotlin.math.PI
import kotlin.math.cos
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureSprite

class BeaconLight(
    private val lampImage: TextureSprite,
    private val rayImage: TextureSprite
) : DisplayObjectContainer() {
    private val rayLight: BeaconRay
    private var angle = 0f

    init {
        isInteractive = false
        rayLight = BeaconRay(rayImage)
        addChild(rayImage)
        rayLight.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        rayLight.setAngle(angle)
    }

    private var angleDelta = 1.7f

    fun setAngleDelta(angleDelta: Float) {
        this.angleDelta = angleDelta
    }

    private var lampAlpha = 1f
    private fun updateLight() {
        val airColor = PixiStage.instance.v
        ColorMatrixUtil.premultiply(ctv, lampAlpha, false, airColor)
        lampImage.setColorTransform(airColor)
        rayImage.setColorTransform(ctv)
    }

    fun tick(deltaTime: Long) {
        // Each call advances the angle by angleDelta divided by Config.scaleFactor degrees; once
        // past 360 it restarts at 0.
        var a = angle + angleDelta / Config.scaleFactor
        if (a > 360) {
            a = 0f
        }
        setAngle(a)
        lampAlpha = 0f
        // The lamp is only lit while the ray faces the front half
        if (a < 90 || a > 270) {
            // Worked: at 60 degrees the lamp alpha is 0.5, rising to 1 at 0 degrees.
            lampAlpha = cos(a * PI / 180).toFloat()
        }
        updateLight()
    }

    fun ctvUpdated() {
        updateLight()
    }

    public override fun doDispose() {
    }

    fun setRayLength(value: Float) {
        rayLight.setRayLength(value)
    }

    fun setVectorScale(value: Float) {
        rayLight.vectorScale = value
    }

    @JvmField
    var ctv: FloatArray = ColorMatrixUtil.createIdentity()

    companion object {
        const val LAMP_ID = "BeaconLight_Lamp"
        const val RAY_ID = "BeaconLight_Ray"
    }
}
