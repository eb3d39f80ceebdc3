package rs.lib.mp.gl.effect

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureSprite

/**
 * A flag of a texture on the left edge of its pole: setOffset gives its width and height. It flies
 * straight in a strong wind ([windStrength] in m/s, [FULL_WIND] and more) and hangs down along the
 * pole in calm air, its free edge sinking by up to [HANG] of its height.
 */
class Flag(texture: Texture) : DisplayObjectContainer() {
    private val cloth = TextureSprite(SubTexture(texture))
    private var flagWidth = 0f
    private var flagHeight = 0f

    var windStrength = 0f
        set(value) {
            field = value
            shape()
        }

    init {
        addChild(cloth)
    }

    fun setOffset(width: Int, height: Int) {
        flagWidth = width.toFloat()
        flagHeight = height.toFloat()
        shape()
    }

    fun getFlagHeight(): Float = flagHeight

    /** How far the free edge sinks, in pixels. */
    fun getDroop(): Float {
        val wind = if (windStrength.isNaN()) 0f else windStrength.coerceIn(0f, FULL_WIND)
        return (1f - wind / FULL_WIND) * HANG * flagHeight
    }

    private fun shape() {
        val droop = getDroop()
        // The free edge also comes in toward the pole as it sinks.
        val reach = flagWidth - droop / 2
        cloth.setVertex(0, 0f, 0f)
        cloth.setVertex(1, reach, droop)
        cloth.setVertex(2, reach, flagHeight + droop)
        cloth.setVertex(3, 0f, flagHeight)
    }

    companion object {
        const val FULL_WIND = 8f
        const val HANG = 0.8f
    }
}
