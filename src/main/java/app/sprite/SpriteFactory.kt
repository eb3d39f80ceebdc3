package app.sprite

import app.rainbow.GlRainbowSprite
import app.rainbow.RainbowSprite
import rs.lib.mp.pixi.Texture

/** Makes the sprites drawn with a shader of their own: the rainbow's arc. */
class SpriteFactory {
    fun create(texture: Texture): RainbowSprite = GlRainbowSprite(texture)

    companion object {
        val instance = SpriteFactory()
    }
}
