/*
 * Pairs a texture with the rectangle of it to draw. Without a given rectangle, the frame covers
 * the whole texture.
 */
package rs.lib.mp.pixi

class SubTexture {
    val texture: Texture
    val frame: Rectangle

    val bounds: Rectangle
        get() = frame

    constructor(texture: Texture, frame: Rectangle) {
        this.texture = texture
        this.frame = frame
    }

    constructor(texture: Texture) {
        this.texture = texture
        this.frame = TextureBoundsFrame(texture)
    }

    /**
     * Reads width and height live from the texture, so they follow later size changes, and ignores
     * any offsets set on it.
     */
    private class TextureBoundsFrame(
        private val texture: Texture,
    ) : Rectangle() {
        override fun getWidth(): Float = texture.width.toFloat()

        override fun getHeight(): Float = texture.height.toFloat()

        override fun setOffsetX(value: Float) {
        }

        override fun setOffsetY(value: Float) {
        }
    }
}
