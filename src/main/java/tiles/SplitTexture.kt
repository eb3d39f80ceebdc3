/*
 * Makes three adjacent sub-texture regions from one frame along a horizontal or vertical axis. The
 * constructor scales the first and second sizes by the texture resolution, then computes every
 * piece and the remaining third size once. The getters only return these stored results. A
 * direction matching neither constant leaves all pieces null and thirdSize at 0.
 */
package tiles

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture

/**
 * Splits a sub-texture along the given direction into a first and a second piece of the given sizes
 * and a third piece that takes the rest.
 */
class SplitTexture(subTexture: SubTexture, firstSize: Float, secondSize: Float, direction: String = "horizontal") {
    val direction: String
    var firstSize: Float
        private set
    private var secondSize: Float
    private var firstPiece: SubTexture? = null
    private var secondPiece: SubTexture? = null
    private var thirdPiece: SubTexture? = null
    private var thirdSize = 0f
    val source: SubTexture

    init {
        this.firstSize = firstSize
        this.secondSize = secondSize
        val scale = subTexture.texture.resolution
        // From here on, the publicly readable firstSize holds the scaled value, not the one passed
        // in.
        this.firstSize /= scale // scale for high resolution
        this.secondSize /= scale // scale for high resolution
        source = subTexture
        this.direction = direction
        val region = subTexture.frame
        val texture = subTexture.texture
        val x = region.x
        val y = region.y
        val width = region.width
        val height = region.height
        // The direction is compared with the companion constants by string equality.
        if (direction == horizontal) {
            firstPiece = SubTexture(texture, Rectangle(x, y, this.firstSize, height))
            secondPiece = SubTexture(texture, Rectangle(x + this.firstSize, y, this.secondSize, height))
            // For example, horizontal with resolution 2, sizes 20 and 40 and width 100 gives
            // pieces 10 and 20 wide at x and x + 10, and a third piece 70 wide at x + 30.
            thirdSize = width - (this.firstSize + this.secondSize)
            // If the scaled sizes add up to more than the frame width, the third width comes out
            // negative.
            thirdPiece = SubTexture(texture, Rectangle(x + this.firstSize + this.secondSize, y, width - (this.firstSize + this.secondSize), height))
        } else if (direction == vertical) {
            firstPiece = SubTexture(texture, Rectangle(x, y, width, this.firstSize))
            secondPiece = SubTexture(texture, Rectangle(x, y + this.firstSize, width, this.secondSize))
            thirdSize = height - (this.firstSize + this.secondSize)
            thirdPiece = SubTexture(texture, Rectangle(x, y + this.firstSize + this.secondSize, width, height - (this.firstSize + this.secondSize)))
        }
    }

    fun getFirstPiece(): SubTexture? {
        return firstPiece
    }

    fun getSecondPiece(): SubTexture? {
        return secondPiece
    }

    fun getThirdPiece(): SubTexture? {
        return thirdPiece
    }

    /**
     * Returns 0 when the direction matched neither constant.
     */
    fun getThirdSize(): Float {
        return thirdSize
    }

    companion object {
        const val horizontal = "horizontal"
        const val vertical = "vertical"
    }
}
