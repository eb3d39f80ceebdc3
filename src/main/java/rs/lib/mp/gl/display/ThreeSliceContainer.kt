/*
 * Draws a SplitTexture as three sprites that stretch to fit the box. Along the split direction,
 * the end pieces keep their length times sliceScale and the middle piece stretches to fill the
 * rest; across it, all three scale to the box. init places the pieces at their natural positions,
 * measures the middle's unscaled length and sizes the box to the source bounds times sliceScale.
 * doLayout recomputes the scales and offsets. A direction other than "horizontal" or "vertical"
 * leaves the pieces untouched.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObjectContainer
import layout.LayoutContainer
import rs.lib.mp.pixi.TextureSprite
import tiles.SplitTexture

class ThreeSliceContainer(private val textures: SplitTexture, private var sliceScale: Float = 1f) : LayoutContainer() {
    private val leftPiece: DisplayObjectContainer = TextureSprite(textures.getFirstPiece())
    private val rightPiece: DisplayObjectContainer = TextureSprite(textures.getThirdPiece())
    private val middlePiece: DisplayObjectContainer = TextureSprite(textures.getSecondPiece())

    private var middleWidth = 0f

    override fun doLayout() {
        val textureScale = sliceScale
        val textures = this.textures
        val textureSize = textures.source.bounds

        if (textures.direction == "horizontal") {
            val leftSize = textures.firstSize * textureScale
            val rightSize = textures.getThirdSize() * textureScale
            val scaleY = height / (textureSize.height * textureScale)

            leftPiece.scaleX = textureScale * 1f
            // scaleY times textureScale reduces to height / source height; for example, a source
            // 100 high, scale 2 and a box 300 high give 3.
            leftPiece.scaleY = scaleY * textureScale

            middlePiece.x = leftSize * 1
            val extraMiddleWidth = width - leftSize - rightSize
            // This reduces to extraMiddleWidth / middleWidth. A source 100 wide with ends of 20
            // and 30 gives middleWidth 50, so at scale 1 a box 200 wide gives extra 150 and scale
            // 3, and the right piece starts at 170.
            val middleScaleX = extraMiddleWidth / (middleWidth * textureScale) * textureScale
            middlePiece.scaleX = middleScaleX
            middlePiece.scaleY = scaleY * textureScale

            rightPiece.x = (width - rightSize)
            rightPiece.scaleX = 1f * textureScale
            rightPiece.scaleY = scaleY * textureScale
        } else if (textures.direction == "vertical") {
            val leftSize = textures.firstSize * textureScale
            val rightSize = textures.getThirdSize() * textureScale
            val scaleX = width / (textureSize.width * textureScale)

            leftPiece.scaleX = scaleX * textureScale
            leftPiece.scaleY = 1f * textureScale

            middlePiece.y = leftSize * 1
            middlePiece.scaleX = scaleX * textureScale
            val extraMiddleHeight = height - leftSize - rightSize
            // Here middleWidth holds the middle's height.
            val middleScaleY = extraMiddleHeight / (middleWidth * textureScale) * textureScale
            middlePiece.scaleY = middleScaleY

            rightPiece.y = height - rightSize
            rightPiece.scaleX = scaleX * textureScale
            rightPiece.scaleY = 1f * textureScale
        }
    }

    init {

        addChild(leftPiece)
        addChild(rightPiece)
        addChild(middlePiece)
        val firstSize = textures.firstSize
        val thirdSize = textures.getThirdSize()
        val source = textures.source
        val textureSize = source.bounds
        if (textures.direction == "horizontal") {
            middleWidth = textureSize.width - firstSize - thirdSize
            rightPiece.x = middleWidth + firstSize
            middlePiece.x = firstSize
        } else if (textures.direction == "vertical") {
            middleWidth = (textureSize.height - firstSize - thirdSize)
            rightPiece.y = middleWidth + firstSize
            middlePiece.y = firstSize
        }
        setSize(textureSize.width * sliceScale, textureSize.height * sliceScale)

    }
}
