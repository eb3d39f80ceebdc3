package app.timebar.temperature

import layout.LayoutContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text2.FontStyle
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The track of the time bar: the time bar's layer with the skins that the render configuration
 * gives it (background, track and dark skins, behind the content), its marker size and gap, the
 * time stripe, the labels' marker textures and the temperature layer.
 */
open class TimeBar(momentModel: MomentModel) : Layer(momentModel) {
    private val timeStripe = TimeStripe()
    private val labels = Labels()
    private val temperatureLayer = TemperatureLayer(this)
    private var backgroundSkin: DisplayObject? = null
    private var trackSkin: DisplayObject? = null
    private var darkSkin: DisplayObject? = null
    var markerSize = 0f
        private set
    var markerGap = 0f
        private set

    private fun replaceSkin(old: DisplayObject?, value: DisplayObject?, index: Int): DisplayObject? {
        if (old != null && old.parent === this) removeChild(old)
        if (value != null) addChildAt(value, minOf(index, children.size))
        invalidate()
        return value
    }

    fun setBackgroundSkin(value: DisplayObject?) {
        backgroundSkin = replaceSkin(backgroundSkin, value, 0)
    }

    fun setTrackSkin(value: DisplayObject?) {
        trackSkin = replaceSkin(trackSkin, value, 1)
    }

    fun setDarkSkin(value: DisplayObject?) {
        darkSkin = replaceSkin(darkSkin, value, 2)
    }

    fun setMarkerSize(value: Float) {
        markerSize = value
        invalidate()
    }

    fun setMarkerGap(value: Float) {
        markerGap = value
        invalidate()
    }

    init {
        addChild(temperatureLayer)
        addChild(timeStripe)
        addChild(labels)
    }

    fun getTimeStripe(): TimeStripe = timeStripe

    fun getLabels(): Labels = labels

    fun getTemperatureLayer(): TemperatureLayer = temperatureLayer

    /** The alpha of what the bar shows over its skins. */
    fun setContentAlpha(value: Float) {
        for (child in children) {
            if (child !== backgroundSkin && child !== trackSkin && child !== darkSkin) child.alpha = value
        }
    }

    /** The stripe of hours along the bar, in its font. */
    class TimeStripe : LayoutContainer() {
        var fontStyle: FontStyle? = null
            private set

        fun setFontStyle(value: FontStyle?) {
            fontStyle = value
            invalidate()
        }
    }

    /** The marker of the bar's moment: its texture, shadow, glow and the alternate marker. */
    class Labels : DisplayObjectContainer() {
        private val parts = arrayOfNulls<DisplayObject>(4)

        private fun setPart(index: Int, value: DisplayObject?) {
            parts[index]?.let { if (it.parent === this) removeChild(it) }
            parts[index] = value
        }

        fun setMarkerTexture(value: DisplayObject?) = setPart(0, value)

        fun setShadowTexture(value: DisplayObject?) = setPart(1, value)

        fun setMarkerTextureAlt(value: DisplayObject?) = setPart(2, value)

        fun setGlowTexture(value: DisplayObject?) = setPart(3, value)

        /** Shows the glow, shadow and marker, in that order from the back. */
        fun invalidateAll() {
            removeChildren()
            for (index in intArrayOf(3, 1, 0)) parts[index]?.let { addChild(it) }
        }
    }
}
