/*
 * Sprite showing a SubTexture, whose scale is tied to the texture's resolution unless fixedScale
 * is set. Per-corner color multipliers and offsets are filled from the effective color transform
 * in updateColorTransform. Explicit sizes are stored as four corner vertices in an eight-float
 * array created on the first setVertex. doAdded checks that the texture is registered in its cache
 * and throws, listing the cached textures, if it is not.
 */
package rs.lib.mp.pixi

import kotlin.math.abs
import rs.lib.mp.color.ColorMatrixUtil

open class TextureSprite(
    texture: SubTexture?,
    fixedScale: Boolean = false,
) : Group() {
    companion object {
    }

    private var keepAspectRatio: Boolean = false

    private var texture: SubTexture?
    private val fixedScale: Boolean
    /**
     * Four RGBA multipliers, one group per corner, all 1 so colors pass unchanged until a color
     * transform is applied.
     */
    val colorMultipliers = floatArrayOf(
        1f, 1f, 1f, 1f, // Index 0
        1f, 1f, 1f, 1f, // Index 1
        1f, 1f, 1f, 1f, // Index 2
        1f, 1f, 1f, 1f, // Index 3
    )
    /**
     * Sixteen offsets, four per corner starting at i*4.
     */
    val colorOffsets = floatArrayOf(
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
    )
    /**
     * getFrameCount returns any value other than 1 as the frame count; 1 defers to the texture's
     * own frameCount.
     */
    var textureFlags: Int = 1
    var layerIndex: Int = 0

    init {
        this.isRenderable = true
        this.texture = texture
        this.fixedScale = fixedScale

        // Scale starts at the texture resolution, e.g. 2 for a resolution-2 texture, written
        // through super so the resolution is not applied twice.
        if (texture != null && !fixedScale) {
            super.scale = texture.texture.resolution
        }
    }

    fun getFrameCount(): Int {
        var count = textureFlags
        if (count == 1) {
            val texture = this.texture ?: return 1
            count = texture.texture.frameCount
        }
        return count
    }

    override fun doAdded() {
        this.texture?.let { checkTextureRegistered(it.texture) }
        super.doAdded()
    }

    /**
     * Frame height times scaleY, taken as absolute so a flipped sprite reports a positive size; 0
     * with no texture or frame. Setting it writes a full rectangle at the current width and resets
     * scaleY to 1.
     */
    override var height: Float
        get() = this.texture?.frame?.let { frame ->
            abs(scaleY * frame.height)
        } ?: 0f
        set(value) {
            val w = width
            setVertex(0, 0f, 0f)
            setVertex(1, w, 0f)
            setVertex(2, w, value)
            setVertex(3, 0f, value)
            scaleY = 1f
        }

    /**
     * Frame width times scale; the setter moves corners 1 to 3 to the new width, keeps the current
     * height and resets scaleX to 1.
     */
    override var width: Float
        get() = this.texture?.frame?.let { frame ->
            abs(scale * frame.width)
        } ?: 0f
        set(value) {
            val k = if (keepAspectRatio && value != 0f) (value / value) else 1f
            val h = height * k
            setVertex(1, value, 0f)
            setVertex(2, value, h)
            setVertex(3, 0f, h)
            scaleX = 1f
        }

    /**
     * Lists each cached texture's name and hash in the message, to show what the cache held when
     * the lookup failed.
     */
    private fun checkTextureRegistered(texture: PixiTexture) {
        if (!texture.cache.contains(texture)) {
            var cacheTexturesDescription = ""
            val inCache = texture.cache.textures
            for (i in 0 until inCache.size) {
                val inner = inCache[i]
                cacheTexturesDescription += "texture, name=" + inner.name + ", hash=" + inner.hashCode() + "\n"
            }
            var s = "texture is not registered, texture.name=" + texture.name + ", disposed=" + texture.isDisposed
            s += ", baseTexture=" + texture.hashCode()
            s += "\ntextures...\n$cacheTexturesDescription"
            throw RuntimeException(s)
        }
    }

    /**
     * Without a hitRect, tests the open rectangle from (0,0) to (width,height), so edge points
     * miss. With a texture, the unscaled frame size replaces the scaled size, and a null frame
     * throws.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        var width = this.width
        var height = this.height
        texture?.let {
            val frame = it.frame!!
            width = frame.width
            height = frame.height
        }
        return x > 0f && x < width + 0f && y > 0f && y < height + 0f
    }

    /**
     * Swapping the texture does not rescale the sprite; only construction and the scale setter
     * apply the resolution.
     */
    fun setTexture(value: SubTexture?) {
        if (this.texture == value) return
        this.texture = value
    }

    /**
     * Reads the first eight entries: four multipliers and four offsets for corner i, e.g. corner 2
     * writes indices 8 to 11 of each array.
     */
    fun setColorTransformAt(i: Int, colorTransform: FloatArray) {
        val idx = i * 4
        // multipliers
        colorMultipliers[idx + 0] = colorTransform[0]
        colorMultipliers[idx + 1] = colorTransform[1]
        colorMultipliers[idx + 2] = colorTransform[2]
        colorMultipliers[idx + 3] = colorTransform[3]

        // offsets
        colorOffsets[idx + 0] = colorTransform[4]
        colorOffsets[idx + 1] = colorTransform[5]
        colorOffsets[idx + 2] = colorTransform[6]
        colorOffsets[idx + 3] = colorTransform[7]
    }

    var vertices: FloatArray? = null
        private set

    /**
     * Corner i occupies entries 2i and 2i+1; the setters here order the corners top-left,
     * top-right, bottom-right, bottom-left.
     */
    fun setVertex(i: Int, x: Float, y: Float) {
        var vertices = vertices
        if (vertices == null) {
            vertices = FloatArray(8)
            this.vertices = vertices
        }
        vertices[i * 2 + 0] = x
        vertices[i * 2 + 1] = y
    }

    /**
     * Multiplies by the texture resolution unless scale is fixed or there is no texture: setting
     * 1.5 with resolution 2 stores 3, and reading returns 3.
     */
    override var scale: Float
        get() = super.scale
        set(value) {
            if (fixedScale || texture == null) super.scale = value
            else super.scale = value * this.textureOrThrow.texture.resolution
        }

    /**
     * Writes the rectangle and sets scale to exactly 1 through super, skipping the resolution
     * factor.
     */
    override fun setSize(width: Float, height: Float) {
        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        super.scale = 1f
    }

    /**
     * Uses the own matrix alone when the parent has no composite, and the parent composite alone
     * when this sprite has none. Otherwise it multiplies the two into a reused
     * compositeColorTransform. With neither matrix, the corner colors keep their earlier values.
     */
    override fun updateColorTransform() {
        val parent = this.parent
        val parentSum = parent?.compositeColorTransform
        val colorTransform = if (parentSum == null) {
            compositeColorTransform = null
            this.colorTransform
        } else {
            if (this.colorTransform == null) {
                compositeColorTransform = null
                parentSum
            } else {
                if (compositeColorTransform == null) {
                    compositeColorTransform = ColorMatrixUtil.identityMatrix()
                }
                ColorMatrixUtil.multiplyMatrices(colorTransform, parentSum!!, compositeColorTransform!!)
            }
        }
        isColorTransformInvalid = false
        if (colorTransform == null) return
        setColorTransformAt(0, colorTransform)
        setColorTransformAt(1, colorTransform)
        setColorTransformAt(2, colorTransform)
        setColorTransformAt(3, colorTransform)
    }


    val textureOrThrow: SubTexture
        get() {
            return checkNotNull(texture)
        }
    /**
     * False when there is no texture or base texture, or the base texture has not loaded yet.
     */
    val isTextureReady: Boolean
        get() = this.texture?.let { subTexture ->
            subTexture.texture?.let { baseTexture ->
                baseTexture.isLoaded
            } ?: false
        } ?: false

    override fun wantHitTest(): Boolean {
        return true
    }

    fun setTextureChecked(value: SubTexture) {
        setTexture(value)
    }
}
