package app.weather.sky

import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.floor

/**
 * The overcast: two sheets of the overcast texture, each shifted by its own offset (in texture
 * widths and heights, wrapping at 1), tinted from the top colour at their top edge to the bottom
 * colour at their bottom edge, and a band of colour stops (the horizon haze) over them.
 */
class Layer(texture: Texture) : DisplayObjectContainer() {
    private val sheets = Array(2) { TextureSprite(SubTexture(texture)) }
    private val offsets = Array(2) { FloatArray(2) }
    private val band = ColorSheet()
    private val colorStops = listOf(ColorStop(), ColorStop())
    private var topColor = 0xffffff
    private var bottomColor = 0xffffff
    private var topTint = Tint(0xffffff, 1f)
    private var bottomTint = Tint(0xffffff, 1f)
    private var mode = DEFAULT_MODE
    private var layerWidth = 0
    private var layerHeight = 0

    /** Whether the overcast moves; the offsets that the sky gives move it. */
    var play = false

    init {
        for (sheet in sheets) addChild(sheet)
        addChild(band)
        colorStops[1].setPosition(1f)
    }

    fun setTopColor(color: Int) {
        topColor = color
        applyTints()
    }

    fun setBottomColor(color: Int) {
        bottomColor = color
        applyTints()
    }

    /** The blending of the two sheets: [DEFAULT_MODE] draws both. */
    fun setMode(value: Int) {
        mode = value
        sheets[1].isVisible = value == DEFAULT_MODE
    }

    fun getDefaultMode(): Int = DEFAULT_MODE

    fun setOffset(index: Int, u: Float, v: Float) {
        offsets[index][0] = u
        offsets[index][1] = v
        placeSheet(index)
    }

    fun setSize(width: Int, height: Int) {
        layerWidth = width
        layerHeight = height
        for (i in sheets.indices) {
            // Twice the size, so that any offset below one sheet still covers the layer.
            sheets[i].setSize(2f * width, 2f * height)
            placeSheet(i)
        }
        applyTints()
        applyColorStops()
    }

    fun setTopTint(color: Int, alpha: Float) {
        topTint = Tint(color, alpha)
        applyTints()
    }

    fun setBottomTint(color: Int, alpha: Float) {
        bottomTint = Tint(color, alpha)
        applyTints()
    }

    fun getColorStops(): List<ColorStop> = colorStops

    /** Draws the band from the first stop's position to the second's (shares of the height). */
    fun applyColorStops() {
        val top = colorStops[0]
        val bottom = colorStops[1]
        band.y = top.position * layerHeight
        band.setSize(layerWidth.toFloat(), (bottom.position - top.position) * layerHeight)
        band.setVertexColor(0, top.argb())
        band.setVertexColor(1, top.argb())
        band.setVertexColor(2, bottom.argb())
        band.setVertexColor(3, bottom.argb())
    }

    private fun placeSheet(index: Int) {
        val u = offsets[index][0]
        val v = offsets[index][1]
        sheets[index].x = -(u - floor(u)) * layerWidth
        sheets[index].y = -(v - floor(v)) * layerHeight
    }

    private fun applyTints() {
        val top = tintTransform(topColor, topTint)
        val bottom = tintTransform(bottomColor, bottomTint)
        for (sheet in sheets) {
            sheet.setColorTransformAt(0, top)
            sheet.setColorTransformAt(1, top)
            sheet.setColorTransformAt(2, bottom)
            sheet.setColorTransformAt(3, bottom)
        }
    }

    private fun tintTransform(color: Int, tint: Tint): FloatArray {
        fun channel(shift: Int) = ((color shr shift) and 0xff) / 255f * ((tint.color shr shift) and 0xff) / 255f
        return floatArrayOf(channel(16), channel(8), channel(0), tint.alpha, 0f, 0f, 0f, 0f)
    }

    private class Tint(val color: Int, val alpha: Float)

    /** A stop of the band: colour 0xRRGGBB, alpha 0 to 255, position 0 (top) to 1 (bottom). */
    class ColorStop {
        private var rgb = 0
        private var opacity = 255f
        internal var position = 0f

        fun setColor(value: Int) {
            rgb = value
        }

        fun setAlpha(value: Float) {
            opacity = value
        }

        fun setPosition(value: Float) {
            position = value
        }

        fun argb(): Int = (opacity.toInt().coerceIn(0, 255) shl 24) or (rgb and 0xffffff)
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
