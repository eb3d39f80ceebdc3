/*
 * Holds a sprite centred in a square container as wide as its longer side, so the sprite can
 * rotate about its own middle without leaving the square.
 */
package app.ui3

import kotlin.math.floor
import rs.lib.mp.pixi.TextureSprite
import layout.LayoutContainer

class CenteredImageHolder(
    val image: TextureSprite,
) : LayoutContainer() {
    init {
        val size = maxOf(image.width, image.height)
        setSize(size, size)

        // The scaled size is divided by the scale, so the pivot falls at the sprite's middle in
        // its own unscaled coordinates.
        image.pivotX = floor(image.width / 2f / image.scaleX)
        image.pivotY = floor(image.height / 2f / image.scaleY)

        image.x = floor(size / 2f)
        image.y = floor(size / 2f)

        addChild(image)
    }

    // Rotates the image by the given angle turned by PI
    fun setRotationFlipped(rotation: Float) {
        image.rotation = (rotation + Math.PI).toFloat()
    }
}
