package fenneren

import app.texture2.AndroidBitmapTexture
import landscape.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.landscape.DepthInfo

/**
 * The photo of a photo landscape with its depth map (and the dune mask of its sky part). The
 * parallax moves the photo by the view's offset plus its shift; [focus] is the depth that stands
 * still. The depth and dune textures are kept for the view and disposed by it.
 */
class ParallaxSprite(
    val context: LandscapeContext,
    val depthInfo: DepthInfo?,
    val photoTexture: AndroidBitmapTexture,
    val depthTexture: AndroidBitmapTexture?,
    val duneTexture: AndroidBitmapTexture?
) : DisplayObjectContainer() {
    private val photo = TextureSprite(SubTexture(photoTexture))
    var focus = 0f
        private set
    private var offsetX = 0f
    private var offsetY = 0f
    private var shiftX = 0f
    private var shiftY = 0f

    init {
        name = "parallaxSprite"
        photo.setSize(photoTexture.width.toFloat(), photoTexture.height.toFloat())
        addChild(photo)
    }

    fun setFocus(value: Float) {
        focus = value
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
        place()
    }

    fun setShift(x: Float, y: Float) {
        shiftX = x
        shiftY = y
        place()
    }

    private fun place() {
        photo.x = offsetX + shiftX
        photo.y = offsetY + shiftY
    }
}
