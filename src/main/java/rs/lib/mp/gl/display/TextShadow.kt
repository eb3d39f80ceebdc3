package rs.lib.mp.gl.display

/**
 * A text field's shadow: a copy of the glyphs in one colour and alpha, moved by (offsetX, offsetY).
 */
class TextShadow(private val color: Int, private val alpha: Float) {
    var offsetX = 0f
    var offsetY = 0f

    val dx: Float
        get() = offsetX

    val dy: Float
        get() = offsetY

    fun getColor(): Int = color

    fun getAlpha(): Float = alpha
}
