/*
 * Draws a nine-slice frame: the constructor makes one TextureSprite per cell of a GridTiles, adds
 * all nine as children, and derives baseWidth, baseHeight and sliceRect from the source frame and
 * the normalized grid, each multiplied by scale. updateLayout places the cells against the current
 * width and height. It keeps the corners at scale, stretches the edge cells along one axis by sx
 * or sy, and stretches the center cell along both. The rebuild methods swap a corner for a sprite
 * of the center texture, and the next updateLayout handles that sprite like the one it replaced.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.BaseSprite
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.getTextureOrThrow
import tiles.GridTiles

class NineSliceContainer(textures: GridTiles, override var scale: Float = 1.0f) : BaseSprite() {
    private var topLeft: DisplayObjectContainer
    private val topCenter: DisplayObjectContainer
    private var topRight: DisplayObjectContainer
    private val middleLeft: DisplayObjectContainer
    private val middleCenter: DisplayObjectContainer
    private val middleRight: DisplayObjectContainer
    private var bottomLeft: DisplayObjectContainer
    private val bottomCenter: DisplayObjectContainer
    private var bottomRight: DisplayObjectContainer
    /**
     * Computed once from the scale passed to the constructor; updateLayout uses it to find how
     * much of the width lies outside sliceRect.h().
     */
    private val baseWidth = textures.source.frame.h() * scale
    private val baseHeight = textures.source.frame.f() * scale
    private val sliceRect: Rectangle

    init {
        topLeft = TextureSprite(textures.topLeft)
        topCenter = TextureSprite(textures.topCenter)
        topRight = TextureSprite(textures.topRight)
        middleLeft = TextureSprite(textures.middleLeft)
        middleCenter = TextureSprite(textures.center)
        middleCenter.name = "middleCenter"
        middleRight = TextureSprite(textures.middleRight)
        bottomLeft = TextureSprite(textures.bottomLeft)
        bottomCenter = TextureSprite(textures.bottomCenter)
        bottomRight = TextureSprite(textures.bottomRight)
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)
        val r = textures.normalizedGrid
        // Every grid member is multiplied by scale, so sliceRect is in the same units as baseWidth
        // and baseHeight.
        sliceRect = Rectangle(r.i() * scale, r.j() * scale, r.h() * scale, r.f() * scale)
    }

    override fun updateLayout() {
        // The span outside sliceRect.h() stays fixed and the center column takes the rest: width
        // 100, baseWidth 30 and sliceRect.h() 10 give centerWidth 80 and sx 8. A width below
        // baseWidth minus sliceRect.h() makes centerWidth negative.
        val centerWidth = width - (baseWidth - sliceRect.h())
        val centerHeight = height - (baseHeight - sliceRect.f())
        // A zero sliceRect.h() or sliceRect.f() gives an infinite or NaN stretch factor.
        val sx = centerWidth / sliceRect.h()
        val sy = centerHeight / sliceRect.f()
        // right is the fixed span after sliceRect. With baseWidth 30, sliceRect.i() 10 and
        // sliceRect.h() 10 it is 10, so the right column starts at width minus 10, for example 90
        // for width 100.
        val right = baseWidth - (sliceRect.i() + sliceRect.h())
        topLeft.scaleX = 1f * scale
        topLeft.scaleY = 1f * scale
        topCenter.x = sliceRect.i()
        topCenter.scaleX = sx * scale
        topCenter.scaleY = 1f * scale
        topRight.x = width - right
        topRight.scaleX = 1f * scale
        topRight.scaleY = 1f * scale
        middleLeft.y = sliceRect.j()
        middleLeft.scaleX = 1f * scale
        middleLeft.scaleY = sy * scale
        middleCenter.x = sliceRect.i()
        middleCenter.y = sliceRect.j()
        middleCenter.scaleX = sx * scale
        middleCenter.scaleY = sy * scale
        middleRight.x = width - right
        middleRight.y = sliceRect.j()
        middleRight.scaleX = 1f * scale
        middleRight.scaleY = sy * scale
        // This uses the same derivation as right, applied to the vertical members, and pins the
        // bottom row at height minus bottom.
        val bottom = baseHeight - (sliceRect.j() + sliceRect.f())
        bottomLeft.x = 0f
        bottomLeft.y = height - bottom
        bottomLeft.scaleX = 1f * scale
        bottomLeft.scaleY = 1f * scale
        bottomCenter.y = height - bottom
        bottomCenter.x = sliceRect.i()
        bottomCenter.scaleX = sx * scale
        bottomCenter.scaleY = 1f * scale
        bottomRight.x = width - right
        bottomRight.y = height - bottom
        bottomRight.scaleX = 1f * scale
        bottomRight.scaleY = 1f * scale
    }

    // Replaces the corner with a sprite of the center texture, sized like the old corner
    fun rebuildTopLeft() {
        // The old corner's texture frame gives the replacement its size; getTextureOrThrow or the
        // null check throws before anything is removed.
        val oldBounds: Rectangle = (topLeft as TextureSprite).getTextureOrThrow()?.frame ?: throw kotlin.IllegalStateException("Required value was null.")
        removeChild(topLeft)
        this.topLeft = TextureSprite((middleCenter as TextureSprite).getTextureOrThrow()).also{
            it.setSize(oldBounds.h(), oldBounds.f())
            }
        // addChild appends, so the rebuilt corner ends up last in the children list rather than in
        // its former position.
        addChild(topLeft)
    }

    /**
     * Works like rebuildTopLeft for the top right corner; the next updateLayout sets its x to
     * width minus right.
     */
    fun rebuildTopRight() {
        val oldBounds: Rectangle = (topRight as TextureSprite).getTextureOrThrow()?.frame ?: throw kotlin.IllegalStateException("Required value was null.")
        removeChild(topRight)
        this.topRight = TextureSprite((middleCenter as TextureSprite).getTextureOrThrow()).also{
            it.setSize(oldBounds.h(), oldBounds.f())
        }
        addChild(topRight)
    }

    /**
     * Works like rebuildTopLeft for the bottom left corner; the next updateLayout sets its x to 0
     * and its y to height minus bottom.
     */
    fun rebuildBottomLeft() {
        val oldBounds: Rectangle = (bottomLeft as TextureSprite).getTextureOrThrow()?.frame ?: throw kotlin.IllegalStateException("Required value was null.")
        removeChild(bottomLeft)
        this.bottomLeft = TextureSprite((middleCenter as TextureSprite).getTextureOrThrow()).also{
            it.setSize(oldBounds.h(), oldBounds.f())
        }
        addChild(bottomLeft)
    }
}
