package app.sprite

import app.rainbow.RainbowSprite
import rainbow.Rainbow
import rs.lib.mp.pixi.Texture

/** Makes the sprites drawn with a shader of their own: the rainbow's arc. */
class SpriteFactory {
    fun create(texture: Texture): RainbowSprite = Rainbow(texture)

    companion object {
        val instance = SpriteFactory()
    }
}
