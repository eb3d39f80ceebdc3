package text2

import rs.lib.mp.pixi.SubTexture

/**
 * One rasterized character: how far the pen moves, where the glyph's image sits relative to the
 * pen (offsetX, offsetY, in pixels), and the atlas region that holds the image.
 */
open class GlyphMetrics {
    var advance = 0f
    var offsetX = 0
    var offsetY = 0
    var subTexture: SubTexture? = null

    val x: Float
        get() = offsetX.toFloat()

    val y: Float
        get() = offsetY.toFloat()

    val texture: SubTexture?
        get() = subTexture

    /** The atlas region is gone (e.g. the texture was reloaded); the glyph must be drawn again. */
    open fun invalidate() {
        subTexture = null
    }
}
