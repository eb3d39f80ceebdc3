package rs.lib.mp.pixi

/**
 * A quad of plain colour, drawn by the batch renderer without a texture: each vertex takes its
 * colour from the colour offsets, set for all four by color or one by one by setVertexColor.
 */
open class ColorSheet : TextureSprite(null) {
    private var sheetWidth = 0f
    private var sheetHeight = 0f

    /** 0xRRGGBB, opaque on all four vertices. */
    override var color: Int
        get() = super.color
        set(value) {
            super.color = value
            for (i in 0 until 4) setVertexColor(i, (0xff shl 24) or (value and 0xffffff))
        }

    override var width: Float
        get() = sheetWidth
        set(value) {
            setSize(value, sheetHeight)
        }

    override var height: Float
        get() = sheetHeight
        set(value) {
            setSize(sheetWidth, value)
        }

    override fun setSize(width: Float, height: Float) {
        sheetWidth = width
        sheetHeight = height
        super.setSize(width, height)
    }

    /**
     * argb is 0xAARRGGBB; vertices go clockwise from the top-left corner (0) to the bottom-left (3).
     */
    fun setColor(i: Int, argb: Int) = setVertexColor(i, argb)

    fun setVertexColor(i: Int, argb: Int) {
        val idx = i * 4
        colorOffsets[idx + 0] = ((argb shr 16) and 0xff) / 255f
        colorOffsets[idx + 1] = ((argb shr 8) and 0xff) / 255f
        colorOffsets[idx + 2] = (argb and 0xff) / 255f
        colorOffsets[idx + 3] = ((argb ushr 24) and 0xff) / 255f
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        return x > 0f && x < sheetWidth && y > 0f && y < sheetHeight
    }

    init {
        setSize(0f, 0f)
        color = 0xffffff
    }
}
