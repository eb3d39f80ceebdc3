package layout

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.SceneTracker

/**
 * The skin of a control: a display object (a nine-slice frame, a colour sheet, a sprite, or
 * nothing) that takes the skin's size, coloured and faded from the stage style. Colour and alpha
 * are either bound to a style value by name (setColorProperty, setAlphaProperty) or fixed
 * (setColor, alpha); a fixed value replaces the binding. The dark values apply while the skin is
 * pressed or its control passes its limit, so that it stands out from what lies below.
 */
open class Skin(val content: DisplayObject? = null) : LayoutBox() {
    private var colorProperty: String? = null
    private var alphaProperty: String? = null
    private var darkColorProperty: String? = null
    private var darkAlphaProperty: String? = null
    private var fixedColor = -1
    private var fixedAlpha = Float.NaN
    private var fixedDarkColor = -1
    private var fixedDarkAlpha = Float.NaN
    private val baseColor = content?.color ?: -1
    private val baseAlpha = super.alpha

    var isPressed = false
        set(value) {
            if (field == value) return
            field = value
            applyStyle()
        }

    var isLimitReached = false
        set(value) {
            if (field == value) return
            field = value
            applyStyle()
        }

    val isDark: Boolean
        get() = isPressed || isLimitReached

    private val styleListener = EventListener<Event> { applyStyle() }

    init {
        content?.let { addChild(it) }
    }

    /** The skin's alpha; setting it fixes the light alpha and drops its style binding. */
    override var alpha: Float
        get() = super.alpha
        set(value) {
            fixedAlpha = value
            alphaProperty = null
            super.alpha = value
        }

    fun setColorProperty(name: String?) {
        colorProperty = name
        applyStyle()
    }

    fun setAlphaProperty(name: String?) {
        alphaProperty = name
        applyStyle()
    }

    fun setDarkColorProperty(name: String?) {
        darkColorProperty = name
        applyStyle()
    }

    fun setDarkAlphaProperty(name: String?) {
        darkAlphaProperty = name
        applyStyle()
    }

    override var color: Int
        get() = super.color
        set(value) {
            fixedColor = value
            colorProperty = null
            applyStyle()
        }

    fun setDarkColor(value: Int) {
        fixedDarkColor = value
        darkColorProperty = null
        applyStyle()
    }

    fun setDarkAlpha(value: Float) {
        fixedDarkAlpha = value
        darkAlphaProperty = null
        applyStyle()
    }

    private fun applyStyle() {
        val style = stage?.style ?: return
        val dark = isDark
        // Without a dark value the light one stays.
        var c = pick(style, if (dark) darkColorProperty else null, if (dark) fixedDarkColor else -1)
        if (c == -1) c = pick(style, colorProperty, fixedColor)
        if (c == -1) c = baseColor
        var a = pickAlpha(style, if (dark) darkAlphaProperty else null, if (dark) fixedDarkAlpha else Float.NaN)
        if (a.isNaN()) a = pickAlpha(style, alphaProperty, fixedAlpha)
        if (a.isNaN()) a = baseAlpha
        if (c != -1) content?.color = c
        if (!a.isNaN()) super.alpha = a
    }

    private fun pick(style: SceneTracker, property: String?, fixed: Int): Int =
        if (property != null) style.getColor(property) else fixed

    private fun pickAlpha(style: SceneTracker, property: String?, fixed: Float): Float =
        if (property != null) style.getFloat(property) else fixed

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().style.changeSignal.add(styleListener)
        applyStyle()
    }

    override fun doStageRemoved() {
        requireStage().style.changeSignal.remove(styleListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        DisplayUtil.setSizeOf(content, width, height)
    }
}
